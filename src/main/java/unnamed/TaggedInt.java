package unnamed;

public final class TaggedInt extends TaggedValue {
    public final int value;

    /**
     * Holds one int, fixed at construction.
     */
    public TaggedInt(int x) {
        this.value = x;
    }
}

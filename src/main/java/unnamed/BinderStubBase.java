/*
 * Abstract Binder that also implements BinderInterface and leaves that interface's methods to
 * subclasses.
 */
package unnamed;

import android.os.Binder;

public abstract class BinderStubBase extends Binder implements BinderInterface {
    public static final int interfaceId = 0;
}

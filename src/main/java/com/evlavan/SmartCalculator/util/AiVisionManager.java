/*
 * Turns a math image or a typed expression into an AiVisionResult by asking a Gemini model through
 * the Firebase AI SDK. The image path runs recognize, then buildUserPrompt, then runRecognize on a
 * single worker thread. That worker downsizes the bitmap, waits up to 60 seconds for the model and
 * hands the raw text to parseResponse. The text path, recognizeText to buildTextPrompt to
 * runRecognizeText, does the same without an image. recognizeWithCache and recognizeText first
 * look up AiVisionResultCache and store only non-error results, and every outcome reaches the
 * Callback through a post to the main looper.
 */
package com.evlavan.SmartCalculator.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.ai.FirebaseAI;
import com.google.firebase.ai.GenerativeModel;
import com.google.firebase.ai.java.GenerativeModelFutures;
import com.google.firebase.ai.type.Content;
import com.google.firebase.ai.type.GenerateContentResponse;
import com.google.firebase.ai.type.GenerationConfig;
import com.google.firebase.ai.type.GenerativeBackend;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gemini Vision 으로 수식 이미지/텍스트를 인식·풀이하는 싱글톤 매니저.
 * 모델: "gemini-2.5-flash-lite" (Firebase AI SDK, Gemini Developer API).
 *
 * 응답은 JSON 객체 하나:
 *   { "kind": "...", "expression": "<ASCII 단축형>", "pretty": "<표시용 Unicode>", "result": "...",
 *     "steps": [{"description": "...", "expression": "..."}, ...], "solutions": [...],
 *     "graph_function": "...", "graph_compare": "...", "confidence": 0.0, "error": "" }
 *
 *   HINT — ML Kit OCR 결과를 optional hint 로 prompt 에 덧붙임 (null/빈 값이면 생략).
 */
public final class AiVisionManager {

    /**
     * Both tags are passed together to every Logger call in this class.
     */
    private static final String LOG_TAG1 = "AiVisionManager";
    private static final String LOG_TAG2 = "CALC";

    /** Gemini 호출 응답 대기 한도 (초). */
    private static final long GEMINI_CALL_TIMEOUT_SEC = 60L;

    // 긴 쪽이 768px 를 넘는 이미지는 비율을 유지한 채 축소해 vision 토큰을 줄인다.
    // 768 이하 이미지는 그대로 사용.
    private static final int GEMINI_MAX_DIM_PX = 768;
    private static final int GEMINI_MIN_DIM_PX = 120;
    /**
     * Sent once, as the model's system instruction in the constructor, so it governs both the
     * image and the text paths; the key names it asks for are exactly the ones parseResponse
     * reads, so renaming a key here needs the same change there.
     */
    private static final String SYSTEM_INSTRUCTION =
        "You are a math OCR + step-by-step solver. From the input image, extract the math content, "
        + "classify its kind, solve it, and provide a concise step-by-step. Always respond with a "
        + "single JSON object only.\n\n"
        + "Output schema:\n"
        + "{\n"
        + "  \"kind\": \"<arithmetic | equation | function | expression>\",\n"
        + "  \"expression\": \"<ASCII formula; use *, /, ^, parentheses; no spaces; no equals sign "
        + "for arithmetic; for equations and functions keep one '=' allowed>\",\n"
        + "  \"pretty\": \"<Display formula with Unicode: \u00d7 \u00f7 \u2212 \u221a \u00b2 \u00b3>\",\n"
        + "  \"result\": \"<For arithmetic: computed numeric result as decimal (no grouping, dot as decimal). "
        + "For equation: LEAVE EMPTY (the solutions[] array holds all answers — do NOT put 'null' or "
        + "partial answer here). For function: LEAVE EMPTY. For expression: simplified form or "
        + "transformation result (e.g., for derivative, the resulting expression). "
        + "NEVER use the literal string 'null' or 'undefined' — use an empty string when no single value applies>\",\n"
        + "  \"steps\": [\n"
        + "    {\"description\": \"<short label, max 30 chars>\", \"expression\": \"<intermediate expression in Unicode>\"},\n"
        + "    ...\n"
        + "  ],\n"
        + "  \"solutions\": [\"<solution 1>\", \"<solution 2>\"],\n"
        + "  \"graph_function\": \"<y = f(x) ASCII formula for plotting; use x as variable, +, -, *, /, ^, "
        + "sin/cos/tan/log/sqrt/abs. For equation, derive y = (LHS - RHS) so x-axis intercepts are the solutions>\",\n"
        + "  \"graph_compare\": \"<optional simpler comparison function (empty if not useful) — "
        + "e.g. for y=x², include y=x to show curvature>\",\n"
        + "  \"confidence\": <float 0.0~1.0>,\n"
        + "  \"error\": \"<empty or error message>\"\n"
        + "}\n\n"
        + "Kind classification (use only these 4 — assign to closest fit):\n"
        + "  arithmetic — pure numeric computation yielding a single decimal value.\n"
        + "    Includes: basic arithmetic (2+3*4), nth-roots (∛8), percentages (15% of 200),\n"
        + "      single-value statistics (mean of [2,5,9], variance, std dev),\n"
        + "      combinatorics values (C(5,2), 5!, P(6,3)),\n"
        + "      matrix scalars (determinant of a 2×2, trace),\n"
        + "      definite integrals with bounds (∫₀¹ x² dx = 1/3 — result field = 0.333...),\n"
        + "      sequence sums (Σ k=1..10 k = 55).\n"
        + "  equation — has unknown(s) to solve for. Use solutions[] for the answer set.\n"
        + "    Includes: linear/quadratic/cubic/higher-degree equations,\n"
        + "      rational/radical/absolute-value/exponential/logarithmic equations,\n"
        + "      trigonometric equations (sin x = 1/2 in [0, 2π]),\n"
        + "      inequalities (x²>4, |x-3|≤2 — interval form in solutions),\n"
        + "      systems of equations (2x+y=5, x-y=1 — solutions=[\"x=2, y=1\"]),\n"
        + "      matrix equations AX=B (solutions list X entries).\n"
        + "  function — graphable y = f(x) where graphing/visualization is the goal.\n"
        + "    Includes: explicit functions (y=x², f(x)=sin(x)),\n"
        + "      piecewise functions (state each piece in steps, plot main piece),\n"
        + "      function transformations (y = (x-2)² + 3 — describe shift in steps).\n"
        + "  expression — symbolic transformation; no numeric solution expected.\n"
        + "    Includes: expand/factor polynomials ((x+1)(x-2)),\n"
        + "      simplify rational expressions, partial fractions,\n"
        + "      derivatives (d/dx of f(x) — result field = simplified derivative),\n"
        + "      indefinite integrals (∫ f(x) dx — result = antiderivative + C),\n"
        + "      limits (lim x→0 sin(x)/x — result = 1),\n"
        + "      sequence general term (aₙ formula),\n"
        + "      matrix operations (A+B, AB — result = resulting matrix in brackets).\n\n"
        + "Steps guidance (3~6 steps preferred):\n"
        + "  arithmetic — operator precedence: parentheses → exponents → ×÷ → +−.\n"
        + "    For statistics: list values → compute sum → divide by count.\n"
        + "    For combinatorics: write formula → substitute → factorial expansion.\n"
        + "    For definite integral: find antiderivative → evaluate at bounds → subtract.\n"
        + "  equation — isolate unknown(s):\n"
        + "    Linear/Quadratic: move terms → simplify → factor / use formula → solve.\n"
        + "    Inequality: same algebra, flip sign on multiply by negative, write interval.\n"
        + "    System: choose substitution or elimination → reduce → back-substitute.\n"
        + "    Trig equation: reduce to base angle → general solution → restrict to range.\n"
        + "  function — domain → key points (intercepts, extrema) → asymptotes → shape.\n"
        + "  expression:\n"
        + "    Expand: distribute → combine like terms.\n"
        + "    Factor: GCF → pattern (difference of squares, etc.) → quadratic.\n"
        + "    Derivative: identify rule (power/chain/product/quotient) → apply → simplify.\n"
        + "    Integral: pick technique (substitution/parts/partial) → integrate → +C.\n"
        + "    Limit: try direct substitution → handle indeterminate form (L'Hôpital / factor).\n"
        + "  Each step: 1-line description + intermediate expression (Unicode).\n\n"
        + "Solutions array (equation only — empty for other kinds):\n"
        + "  All solutions including complex if applicable. For inequalities, use interval form.\n"
        + "  Systems: combine multi-variable answers per element.\n"
        + "  Examples:\n"
        + "    [\"x = 2\", \"x = 3\"]                  (quadratic with two real roots)\n"
        + "    [\"x = -2 ≤ x ≤ 2\"]                    (closed interval inequality)\n"
        + "    [\"x = 2, y = 1\"]                      (2×2 linear system)\n"
        + "    [\"x = π/6 + 2kπ\", \"x = 5π/6 + 2kπ\"]  (trig general solution)\n"
        + "    [\"x = 1 + i\", \"x = 1 - i\"]           (complex roots)\n\n"
        + "Graph function (function AND equation):\n"
        + "  ASCII y = f(x) form, x as variable, supported funcs: sin cos tan log ln sqrt abs exp\n"
        + "  For kind=function — direct y = f(x). Examples: \"y = sin(x)\", \"y = log(x)\".\n"
        + "  For kind=equation — derive y so the x-axis intercepts visualize the solutions.\n"
        + "    Examples: input x²-5x+6=0 → \"y = x^2 - 5*x + 6\" (roots at x=2, x=3).\n"
        + "              input 2x+3=11    → \"y = 2*x + 3 - 11\" (root at x=4).\n"
        + "  For kind=arithmetic or expression — leave empty.\n\n"
        + "General rules:\n"
        + "- For arithmetic single number, set expression/pretty to that number, result same, "
        + "kind=arithmetic, empty steps/solutions/graph_function.\n"
        + "- For non-math images, set error=\"No math expression detected\", others empty.\n"
        + "- Do NOT include markdown fences or any text outside the JSON object.\n"
        + "- Keep all string values JSON-safe (escape backslash and quotes).";

    /**
     * Base of the image prompt only; buildUserPrompt appends an optional language line and hint
     * after it, while the text path builds its own wording in buildTextPrompt.
     */
    private static final String USER_PROMPT_BASE =
        "Extract the math expression from this image and compute its result. "
        + "Respond as the JSON object specified.";

    /** 사용자 prompt 에 append 될 suffix — ML Kit OCR 결과 전송용. %s 자리에 escape 된 hint 원문. */
    private static final String USER_PROMPT_HINT_SUFFIX =
        "\n\nML Kit OCR pre-extraction (may be inaccurate, use only as a hint to disambiguate visual reading): \"%s\"";

    /**
     * volatile so that a thread seeing a non-null value in the unlocked check of getInstance also
     * sees the fully built fields.
     */
    private static volatile AiVisionManager sInstance;

    /**
     * Shared by the image and text paths; it already carries the JSON response type, temperature
     * and system instruction set in the constructor.
     */
    private final GenerativeModelFutures mModel;
    /**
     * One worker thread, so model calls and the cache lookups queued here run one at a time in
     * submission order, and a slow call delays every request behind it.
     */
    private final ExecutorService mExecutor;
    /**
     * Bound to the main looper, so every Callback method in this class runs on the main thread.
     */
    private final Handler mMainHandler;

    /**
     * Double-checked locking: the unlocked check skips the monitor once the instance exists, and
     * the second check inside the lock stops two racing first callers from both constructing one.
     */
    public static AiVisionManager getInstance() {
        if (sInstance == null) {
            synchronized (AiVisionManager.class) {
                if (sInstance == null) {
                    sInstance = new AiVisionManager();
                }
            }
        }
        return sInstance;
    }

    private AiVisionManager() {
        Logger.d(LOG_TAG1, LOG_TAG2, "init() — model: gemini-2.5-flash-lite");
        // The JSON MIME type asks for a bare JSON body and the low temperature of 0.2 keeps
        // answers steady for the same input; parseResponse still slices to the outer braces in
        // case extra text comes back.
        GenerationConfig config = new GenerationConfig.Builder()
                .setResponseMimeType("application/json")
                .setTemperature(0.2f)
                .build();

        Content systemInstruction = new Content.Builder()
                .addText(SYSTEM_INSTRUCTION)
                .build();

        // Uses the Gemini Developer API backend; the null arguments are passed positionally and
        // only the config and system instruction are supplied.
        GenerativeModel model = FirebaseAI.getInstance(GenerativeBackend.googleAI())
                .generativeModel("gemini-2.5-flash-lite", config, null, null,
                        null, systemInstruction);
        // Wraps the model so generateContent returns a ListenableFuture that the worker can block
        // on with a timeout.
        mModel = GenerativeModelFutures.from(model);
        // The worker is a daemon thread, so a pending model call does not keep the JVM alive, and
        // its fixed name identifies it in thread listings.
        mExecutor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "AiVisionManager-worker");
            thread.setDaemon(true);
            return thread;
        });
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * onSuccess can carry a result whose isError() is true, because empty, malformed or
     * model-reported errors come back as results; onError receives timeouts and failures of the
     * call itself.
     */
    public interface Callback {
        /**
         * 캐시 히트로 Gemini 호출 없이 결과를 돌려줄 때만 호출 (recognizeWithCache / recognizeText).
         *
         * 호출 순서: onCacheHit 먼저 → onSuccess(result) 가 이어서 호출됨.
         */
        default void onCacheHit() { /* no-op by default */ }
        void onError(@NonNull Throwable error);
        void onSuccess(@NonNull AiVisionResult result);
    }

    /**
     * Convenience overload with no OCR hint, so buildUserPrompt adds no hint suffix.
     */
    public void recognize(@NonNull Bitmap bitmap, @NonNull Callback callback) {
        recognize(bitmap, null, callback);
    }

    /**
     * Returns at once: the prompt is built on the calling thread, so the default locale at call
     * time picks its language, and the model call runs later on the worker.
     */
    public void recognize(@NonNull Bitmap bitmap, @Nullable String hint,
                          @NonNull Callback callback) {
        Logger.d(LOG_TAG1, LOG_TAG2, "recognize() — bitmap "
            + bitmap.getWidth() + "x" + bitmap.getHeight()
            + " config=" + bitmap.getConfig()
            + " bytes=" + bitmap.getByteCount()
            + " hint_len=" + (hint == null ? 0 : hint.length())
            + " hint='" + excerpt(hint, 100) + "'");

        // Build the user prompt by appending an optional ML Kit OCR hint. The hint
        // helps Gemini disambiguate tight glyph combinations (e.g. "3x" vs "3 x").
        // 기본 로케일이 한국어(ko), 일본어(ja), 중국어(zh)면 해당 언어 지시를 덧붙이고, 그 외는 영어 기본 prompt.
        final String userPrompt = buildUserPrompt(hint);
        Logger.d(LOG_TAG1, LOG_TAG2, "recognize() — prompt_len=" + userPrompt.length()
            + " locale=" + java.util.Locale.getDefault().getLanguage());

        // The bitmap is read later on the worker by downsizeForGemini and the model call, so it
        // has to stay valid until a callback arrives.
        mExecutor.execute(() -> runRecognize(bitmap, userPrompt, callback));
    }

    /**
     * prompt suffix 를 기본 로케일 언어별로 전환.
     *
     * 응답 자연어(description) 를 사용자 언어로 반환하게 유도 — 수식/function/JSON key 는 ASCII 유지.
     */
    private static String buildUserPrompt(@Nullable String hint) {
        StringBuilder p = new StringBuilder(USER_PROMPT_BASE);
        // Only the bare language code is compared, so ko-KR and ko both match "ko"; any other
        // language leaves the English prompt with no language line.
        String lang = java.util.Locale.getDefault().getLanguage();
        if ("ko".equals(lang)) {
            p.append("\n\nLanguage: Use Korean (한국어) for all natural-language fields "
                + "(step descriptions, error messages). Keep mathematical expressions, "
                + "function names (sin/cos/log/sqrt), and JSON keys in ASCII.");
        } else if ("ja".equals(lang)) {
            p.append("\n\nLanguage: Use Japanese (日本語) for natural-language fields. "
                + "Keep math expressions and JSON keys in ASCII.");
        } else if ("zh".equals(lang)) {
            p.append("\n\nLanguage: Use Chinese (中文) for natural-language fields. "
                + "Keep math expressions and JSON keys in ASCII.");
        }
        // TextUtils.isEmpty covers both null and the empty string; a hint of only spaces passes
        // here but is dropped by the trimmed check below.
        if (!TextUtils.isEmpty(hint)) {
            final String trimmed = hint.trim();
            // A hint longer than 200 characters after trimming is left out entirely rather than
            // cut, so a 250-character OCR dump adds nothing to the prompt.
            if (!trimmed.isEmpty() && trimmed.length() <= 200) {
                // Backslashes are doubled before quotes are escaped, so the backslash added for a
                // quote is not doubled again and the hint cannot close the quoted %s early; for
                // example 2"x becomes 2\"x.
                final String escaped = trimmed.replace("\\", "\\\\").replace("\"", "\\\"");
                // Only the %s in the suffix is a format specifier; the escaped hint is the
                // argument, so a percent sign inside it is copied as is.
                p.append(String.format(USER_PROMPT_HINT_SUFFIX, escaped));
            }
        }
        return p.toString();
    }


    /**
     * 이미지가 캐시 히트인지 worker 스레드에서 먼저 확인하고, 미스였을 때만 Gemini 로 fetch.
     *
     * Callback 전달 규칙:
     *   - 캐시 히트:   onCacheHit() 후 onSuccess(result).
     *   - 캐시 미스:   recognize() 와 동일, 성공 결과는 캐시에 저장.
     *   - onSuccess 에도 result.isError() 가 true 인 파싱 오류가 올 수 있으므로 호출부에서 확인 필요.
     */
    public void recognizeWithCache(@NonNull android.content.Context context,
                                   @NonNull Bitmap bitmap,
                                   @Nullable String hint,
                                   @NonNull Callback callback) {
        // applicationContext — Activity 누수 방지 (executor task 가 callback 까지 살아있는 동안 Activity 가 destroyed 될 수 있음)
        android.content.Context appContext = context.getApplicationContext();
        // Key computation and the cache read run on the worker, off the calling thread.
        mExecutor.execute(() -> {
            // A null key skips both the lookup and the later store, so the request goes straight
            // to the model.
            String key = AiVisionResultCache.computeKey(bitmap, hint);
            if (key != null) {
                AiVisionResult hit = AiVisionResultCache.get(appContext, key);
                if (hit != null) {
                    Logger.d(LOG_TAG1, LOG_TAG2, "recognizeWithCache() — CACHE HIT, skipping Gemini call");
                    // Both calls share one posted runnable, so onCacheHit runs directly before
                    // onSuccess on the main thread with nothing in between.
                    mMainHandler.post(() -> {
                        callback.onCacheHit();
                        callback.onSuccess(hit);
                    });
                    return;
                }
            }
            // Called from inside a worker task, recognize queues a second task on the same
            // single-thread executor; it starts after this task returns, so nothing waits on
            // itself. The wrapped callback is reached through deliverSuccess on the main thread,
            // so the cache store below runs there.
            recognize(bitmap, hint, new Callback() {
                @Override public void onSuccess(@NonNull AiVisionResult r) {
                    // Only non-error results are stored, so a failed parse is retried next time.
                    if (key != null && !r.isError()) AiVisionResultCache.put(appContext, key, r);
                    callback.onSuccess(r);
                }
                @Override public void onError(@NonNull Throwable e) { callback.onError(e); }
            });
        });
    }

    // ──────────────────────────────────────────────────────────────────────
    //  Text-based recognition — 텍스트 전용 Gemini 호출 (이미지 경로와 분리)
    //  같은 Callback/캐시/Gemini 모델을 재사용
    // ──────────────────────────────────────────────────────────────────────

    public void recognizeText(@NonNull android.content.Context context,
                              @NonNull String expression,
                              @NonNull Callback callback) {
        Logger.d(LOG_TAG1, LOG_TAG2, "recognizeText() — expr_len=" + expression.length()
            + " expr='" + excerpt(expression, 100) + "'");
        android.content.Context appContext = context.getApplicationContext();
        // Unlike recognizeWithCache, the key and the cache lookup run on the calling thread before
        // anything is queued; only the model call goes to the worker.
        String key = AiVisionResultCache.computeKeyFromText(expression);
        if (key != null) {
            AiVisionResult hit = AiVisionResultCache.get(appContext, key);
            if (hit != null) {
                Logger.d(LOG_TAG1, LOG_TAG2, "recognizeText() — CACHE HIT");
                mMainHandler.post(() -> {
                    // same callback split as recognizeWithCache cache-hit path.
                    callback.onCacheHit();
                    callback.onSuccess(hit);
                });
                return;
            }
        }
        final String prompt = buildTextPrompt(expression);
        // The key, possibly null, travels to the worker so runRecognizeText can store the result
        // under the same key.
        mExecutor.execute(() -> runRecognizeText(prompt, key, appContext, callback));
    }

    private void runRecognizeText(String textPrompt, String cacheKey,
                                  android.content.Context appContext, Callback callback) {
        long t0 = System.currentTimeMillis();
        try {
            Content content = new Content.Builder().addText(textPrompt).build();
            ListenableFuture<GenerateContentResponse> future =
                mModel.generateContent(content);
            // Blocks the worker for up to GEMINI_CALL_TIMEOUT_SEC, 60 seconds; a request queued
            // behind this one waits as well.
            GenerateContentResponse response =
                future.get(GEMINI_CALL_TIMEOUT_SEC, TimeUnit.SECONDS);
            String raw = response.getText();
            long elapsed = System.currentTimeMillis() - t0;
            Logger.d(LOG_TAG1, LOG_TAG2, "recognizeText() — Gemini done in "
                + elapsed + "ms, raw_len=" + (raw == null ? 0 : raw.length())
                + " head='" + excerpt(raw, 200) + "'");

            AiVisionResult result = parseResponse(raw);
            Logger.d(LOG_TAG1, LOG_TAG2, "recognizeText() — parsed: " + summarize(result));

            // Error results, including PARSE_ERROR and errors the model reports itself, are not
            // stored, so the same expression goes to the model again next time.
            if (cacheKey != null && !result.isError()) {
                AiVisionResultCache.put(appContext, cacheKey, result);
            }
            deliverSuccess(callback, result);
        } catch (TimeoutException te) {
            long elapsed = System.currentTimeMillis() - t0;
            Logger.e(LOG_TAG1, LOG_TAG2, "recognizeText() TIMEOUT after " + elapsed
                + "ms (limit " + GEMINI_CALL_TIMEOUT_SEC + "s)", te);
            deliverError(callback, te);
        } catch (Throwable t) {
            long elapsed = System.currentTimeMillis() - t0;
            Logger.e(LOG_TAG1, LOG_TAG2, "recognizeText() failed after " + elapsed
                + "ms (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")", t);
            deliverError(callback, t);
        }
    }

    @NonNull
    private static String buildTextPrompt(@NonNull String expression) {
        // The expression is appended as given, with none of the trimming, quoting, escaping or
        // 200-character limit that image hints get; the language line uses the same code test as
        // buildUserPrompt.
        StringBuilder p = new StringBuilder(
            "Solve the following math expression. Classify its kind, compute the result, "
            + "and provide a step-by-step. Respond as the JSON object specified by the "
            + "system instruction.\n\nExpression: ");
        p.append(expression);
        String lang = java.util.Locale.getDefault().getLanguage();
        if ("ko".equals(lang)) {
            p.append("\n\nLanguage: Use Korean (한국어) for all natural-language fields. "
                + "Keep math expressions, function names, and JSON keys in ASCII.");
        } else if ("ja".equals(lang)) {
            p.append("\n\nLanguage: Use Japanese (日本語) for natural-language fields. "
                + "Keep math expressions and JSON keys in ASCII.");
        } else if ("zh".equals(lang)) {
            p.append("\n\nLanguage: Use Chinese (中文) for natural-language fields. "
                + "Keep math expressions and JSON keys in ASCII.");
        }
        return p.toString();
    }

    private void runRecognize(Bitmap bitmap, String userPrompt, Callback callback) {
        // 호출 직전 긴 쪽 768px 이하로 다운샘플링.
        long t0 = System.currentTimeMillis();
        // Downsizing happens before the try so the finally block can always compare bitmapForCall
        // with the caller's bitmap; a failure inside downsizeForGemini returns the original rather
        // than throwing.
        Bitmap bitmapForCall = downsizeForGemini(bitmap);
        try {
            Content content = new Content.Builder()
                    .addText(userPrompt)
                    .addImage(bitmapForCall)
                    .build();

            ListenableFuture<GenerateContentResponse> future =
                    mModel.generateContent(content);
            GenerateContentResponse response =
                    future.get(GEMINI_CALL_TIMEOUT_SEC, TimeUnit.SECONDS);
            // getText can return null, which parseResponse turns into an EMPTY_RESPONSE error
            // result.
            String raw = response.getText();
            long elapsed = System.currentTimeMillis() - t0;
            Logger.d(LOG_TAG1, LOG_TAG2, "recognize() — Gemini done in "
                + elapsed + "ms, raw_len=" + (raw == null ? 0 : raw.length())
                + " head='" + excerpt(raw, 200) + "'"
                + " tail='" + tailExcerpt(raw, 80) + "'");

            // This path stores nothing itself; image results are cached only through the wrapped
            // callback in recognizeWithCache.
            AiVisionResult result = parseResponse(raw);
            Logger.d(LOG_TAG1, LOG_TAG2, "recognize() — parsed: " + summarize(result));
            deliverSuccess(callback, result);
        } catch (TimeoutException te) {
            long elapsed = System.currentTimeMillis() - t0;
            Logger.e(LOG_TAG1, LOG_TAG2, "recognize() TIMEOUT after " + elapsed
                + "ms (limit " + GEMINI_CALL_TIMEOUT_SEC + "s)", te);
            deliverError(callback, te);
        } catch (Throwable t) {
            long elapsed = System.currentTimeMillis() - t0;
            Logger.e(LOG_TAG1, LOG_TAG2, "recognize() failed after " + elapsed
                + "ms (" + t.getClass().getSimpleName() + ": " + t.getMessage() + ")", t);
            deliverError(callback, t);
        } finally {
            // 원본과 다른 참조라면 즉시 해제.
            // 호출자 bitmap 은 건드리지 않음 (호출자 소유).
            if (bitmapForCall != bitmap && !bitmapForCall.isRecycled()) {
                bitmapForCall.recycle();
            }
        }
    }

    /**
     * 큰 이미지일 때 비율 유지 다운샘플링 → Gemini vision 토큰 절감.
     *
     *   긴 쪽이 {@value #GEMINI_MAX_DIM_PX}px 이하면 원본 그대로 반환.
     *   초과하면 긴 쪽을 {@value #GEMINI_MAX_DIM_PX}px 로 맞춰 축소. 실패 시 원본 반환.
     *
     * 로깅: 입력/출력 px, 추정 토큰 수와 절감량
     */
    private static Bitmap downsizeForGemini(Bitmap in) {
        final int w = in.getWidth();
        final int h = in.getHeight();
        final int longSide = Math.max(w, h);
        // A long side equal to 768 counts as small enough, so a 768x500 image is passed through
        // untouched.
        if (longSide <= GEMINI_MAX_DIM_PX) {
            Logger.d(LOG_TAG1, LOG_TAG2, "downsizeForGemini() — no resize needed ("
                + w + "x" + h + " \u2264 " + GEMINI_MAX_DIM_PX + " — 1 tile / 258 tokens)");
            return in;
        }
        // The factor comes from the long side so both sides shrink alike: 1000x600 gives 0.768,
        // hence 768x461 after rounding 460.8.
        final float scale = (float) GEMINI_MAX_DIM_PX / longSide;
        // Math.max keeps a very thin image from rounding a side to zero: 4000x1 gives 0.192 for
        // the short side, which rounds to 0 and is raised to 1.
        final int nw = Math.max(1, Math.round(w * scale));
        final int nh = Math.max(1, Math.round(h * scale));
        try {
            // Passing true requests filtering while scaling, which smooths the shrunk image
            // instead of picking nearest pixels.
            Bitmap out = Bitmap.createScaledBitmap(in, nw, nh, /*filter=*/true);
            // Tile counts only feed the log: 1000x600 to 768x461 gives 2 and 1 tiles, logged as
            // tokens 516 to 258, a saving of 258.
            int tilesBefore = computeGeminiTiles(w, h);
            int tilesAfter = computeGeminiTiles(nw, nh);
            Logger.d(LOG_TAG1, LOG_TAG2, "downsizeForGemini() — "
                + w + "x" + h + " \u2192 " + nw + "x" + nh
                + " | tokens " + (tilesBefore * 258) + " → " + (tilesAfter * 258)
                + " (-" + ((tilesBefore - tilesAfter) * 258) + ")");
            return out;
        } catch (Throwable t) {
            Logger.e(LOG_TAG1, LOG_TAG2, "downsizeForGemini() failed, using original", t);
            return in;
        }
    }

    /**
     * tile 기반 토큰 추정 (로깅용):
     *   - w, h 모두 ≤ 384 → 1 tile
     *   - 아니면: tile_w = ceil(w/768), tile_h = ceil(h/768), total = tile_w * tile_h
     */
    private static int computeGeminiTiles(int w, int h) {
        // Both sides at most 384 count as one tile; otherwise each side is split into 768-pixel
        // tiles rounded up, so 800x800 gives 2 x 2 = 4 tiles.
        if (w <= 384 && h <= 384) return 1;
        int tileW = (w + 767) / 768;   // ceil(w / 768)
        int tileH = (h + 767) / 768;
        // Math.max keeps the count at least 1 for a zero side: 0x400 gives 0 x 1 = 0 before it.
        return Math.max(1, tileW * tileH);
    }

    @NonNull
    private static AiVisionResult parseResponse(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            Logger.d(LOG_TAG1, LOG_TAG2, "parseResponse() — EMPTY_RESPONSE (raw is null/empty)");
            return AiVisionResult.error("EMPTY_RESPONSE: Empty response from Gemini");
        }

        // Only the span from the first opening brace to the last closing brace is parsed, so
        // markdown fences or prose around the object are dropped.
        int firstBrace = raw.indexOf('{');
        int lastBrace = raw.lastIndexOf('}');
        // Rejects text with no opening brace, no closing brace, or its last closing brace before
        // the first opening one.
        if (firstBrace < 0 || lastBrace <= firstBrace) {
            Logger.d(LOG_TAG1, LOG_TAG2, "parseResponse() — INVALID_JSON (no { / } boundary) raw='"
                + excerpt(raw, 150) + "'");
            return AiVisionResult.error("INVALID_JSON: No JSON object boundary in response");
        }
        String json = raw.substring(firstBrace, lastBrace + 1);

        try {
            JSONObject obj = new JSONObject(json);
            // A non-empty error field wins over every other field: the result is an error even
            // when expression or result were also filled.
            String errorMsg = obj.optString("error", "");
            if (!errorMsg.isEmpty()) {
                Logger.d(LOG_TAG1, LOG_TAG2, "parseResponse() — Gemini self-reported error: '"
                    + errorMsg + "'");
                return AiVisionResult.error(errorMsg);
            }
            final String expression = safeOptString(obj, "expression", "");
            // pretty 미응답 시 expression 로 폴백
            final String pretty = safeOptString(obj, "pretty", expression);
            final String result = safeOptString(obj, "result", "");
            // An absent or non-numeric confidence becomes 0.0.
            final float confidence = (float) obj.optDouble("confidence", 0.0);
            // kind 미응답 시 "arithmetic" 폴백
            final String kind = safeOptString(obj, "kind", "arithmetic");

            // steps 배열 파싱 — description+expression 중 하나라도 값이 있으면 포함,
            //     양쪽 다 비면 드롭.
            java.util.ArrayList<AiVisionStep> stepList = new java.util.ArrayList<>();
            JSONArray stepsArr = obj.optJSONArray("steps");
            if (stepsArr != null) {
                for (int i = 0; i < stepsArr.length(); i++) {
                    // Elements that are not objects, such as bare strings, are skipped.
                    JSONObject s = stepsArr.optJSONObject(i);
                    if (s == null) continue;
                    final String sDesc = safeOptString(s, "description", "").trim();
                    final String sExpr = safeOptString(s, "expression", "").trim();
                    if (sDesc.isEmpty() && sExpr.isEmpty()) continue;
                    stepList.add(new AiVisionStep(sDesc, sExpr));
                }
            }

            // solutions 배열 파싱 — JSON null element, 빈 값, "null"/"undefined" 문자열은 건너뜀
            java.util.ArrayList<String> solutionList = new java.util.ArrayList<>();
            JSONArray solArr = obj.optJSONArray("solutions");
            if (solArr != null) {
                for (int i = 0; i < solArr.length(); i++) {
                    // Checks run as null element, then blank, then null or undefined in any letter
                    // case, so ["x = 2", "", "NULL"] keeps only x = 2.
                    if (solArr.isNull(i)) continue;
                    String s = solArr.optString(i, "").trim();
                    if (s.isEmpty()) continue;
                    String sl = s.toLowerCase(java.util.Locale.US);
                    if ("null".equals(sl) || "undefined".equals(sl)) continue;
                    solutionList.add(s);
                }
            }

            // graph_function / graph_compare — 공백이면 null
            String graphFn = safeOptString(obj, "graph_function", "").trim();
            // null rather than an empty string lets callers test graphFunction != null, as
            // summarize does.
            graphFn = graphFn.isEmpty() ? null : graphFn;
            String graphComp = safeOptString(obj, "graph_compare", "").trim();
            graphComp = graphComp.isEmpty() ? null : graphComp;

            // The empty string in the error slot marks a success; kind is passed through as sent,
            // so a value outside the four schema kinds reaches the caller unchanged.
            return new AiVisionResult(kind, expression, pretty, result, confidence,
                "", stepList, solutionList, graphFn, graphComp);
        } catch (Exception e) {
            // A JSONException from malformed text between the braces lands here and becomes a
            // PARSE_ERROR result delivered through onSuccess, not onError.
            Logger.e(LOG_TAG1, LOG_TAG2, "parseResponse() — PARSE_ERROR "
                + e.getClass().getSimpleName() + ": " + e.getMessage()
                + " json='" + excerpt(json, 150) + "'");
            return AiVisionResult.error("PARSE_ERROR: " + e.getClass().getSimpleName()
                + " " + (e.getMessage() != null ? e.getMessage() : ""));
        }
    }

    /** Gemini 가 준 문자열을 그대로 사용하되,
     *  JSON null / 빈 값 / "null" / "undefined" / "none" / "n/a" 이면 defaultValue 로 폴백.
     *  JSON null 은 optString 이 "null" 문자열로 돌려줄 수 있어 isNull 을 먼저 확인. */
    @NonNull
    private static String safeOptString(@NonNull JSONObject obj,
                                       @NonNull String key,
                                       @NonNull String defaultValue) {
        if (obj.isNull(key)) return defaultValue;
        String s = obj.optString(key, defaultValue);
        if (s == null) return defaultValue;
        String trimmed = s.trim();
        if (trimmed.isEmpty()) return defaultValue;
        // Locale.US keeps the lower-casing independent of the device locale; under a Turkish
        // locale "UNDEFINED" would lower to a dotless i and slip past the check.
        String lower = trimmed.toLowerCase(java.util.Locale.US);
        if ("null".equals(lower) || "undefined".equals(lower) || "none".equals(lower)
            || "n/a".equals(lower)) {
            return defaultValue;
        }
        // Returns the original s, not the trimmed copy, so spaces around a real value are kept;
        // the trimmed form only drives the checks.
        return s;
    }

    /** 결과 로깅용 축약 요약 (전체 덤프 대신 핵심 필드). */
    @NonNull
    private static String summarize(@NonNull AiVisionResult r) {
        if (r.isError()) {
            return "ERROR errorMessage='" + r.errorMessage + "'";
        }
        // Logs lengths and counts instead of full strings; only result is previewed, cut to 40
        // characters.
        return "OK kind=" + r.kind
            + " expr_len=" + (r.expression == null ? 0 : r.expression.length())
            + " result='" + excerpt(r.result, 40) + "'"
            + " steps=" + r.steps.size()
            + " solutions=" + r.solutions.size()
            + " graph=" + (r.graphFunction != null)
            + " conf=" + r.confidence;
    }

    /** main looper 에서 onSuccess 전달. */
    private void deliverSuccess(@NonNull Callback callback, @NonNull AiVisionResult result) {
        // Posting means callbacks run on the main thread no matter which thread finished the call.
        mMainHandler.post(() -> callback.onSuccess(result));
    }

    /** main looper 에서 onError 전달. */
    private void deliverError(@NonNull Callback callback, @NonNull Throwable error) {
        mMainHandler.post(() -> callback.onError(error));
    }

    /** 로그 미리보기 — 여러 줄로 찍히지 않도록 개행을 치환하고 최대 {@code max}자로 제한. */
    @NonNull
    private static String excerpt(@Nullable String s, int max) {
        if (s == null) return "<null>";
        // Newlines become the two characters backslash n and carriage returns vanish, so the
        // length compared with max is of the escaped text: "abc", newline, "def" becomes 8
        // characters, and with max 5 the log shows abc\n…(+3).
        String one = s.replace("\n", "\\n").replace("\r", "");
        if (one.length() <= max) return one;
        return one.substring(0, max) + "…(+" + (one.length() - max) + ")";
    }
    /** raw 응답의 끝부분 미리보기 — 최대 {@code max}자. */
    @NonNull
    private static String tailExcerpt(@Nullable String s, int max) {
        if (s == null) return "<null>";
        String one = s.replace("\n", "\\n").replace("\r", "");
        if (one.length() <= max) return one;
        // Keeps the last max characters, so the log shows how a response ends, for example whether
        // it closes with a brace.
        return "…" + one.substring(one.length() - max);
    }
}

/*
 * Implements a four-digit PIN entry pad for a lock screen. Input arrives either as clicks on ten
 * layout buttons or, in circle mode, as touches on a ring keypad the view paints itself over a
 * dimmed backdrop. onFinishInflate reads preferences, picks the mode and digit order, and sizes
 * the paints; onSizeChanged fixes the centre the ring grid hangs from, which dispatchDraw and
 * onTouchEvent both use. Every key path appends to the shared input buffer and enteredCount,
 * lights the matching dot, and at four digits compares with the stored password. A match posts
 * finishRunnable to call the listener once; a mismatch shakes the dots, and the animation's end
 * clears the entry.
 */
package com.evralio.app.optimizer.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evralio.app.optimizer.activity.PinSettings;
import com.evralio.app.optimizer.pin.lockscreen.R;
import com.evralio.app.optimizer.util.AppUtils;
import com.evralio.app.optimizer.util.PreferenceUtils;

import java.util.ArrayList;

/**
 * Acts as its own click listener for the digit buttons and the cancel label, and as listener for
 * the shake animation so the entry resets when it ends.
 */
public class PinView extends LinearLayout implements View.OnClickListener, Animation.AnimationListener {

    /**
     * Filled in dotIds order, so the dot at index n shows whether digit n+1 has been entered.
     */
    private ArrayList<ImageView> dots = new ArrayList<>();

    /**
     * Moves together with input on every append, delete and reset, so it equals the number of
     * characters entered and never exceeds dotIds.length.
     */
    private int enteredCount; // pin count

    private StringBuffer input = new StringBuffer();

    private Animation shakeAnimation;
    private LinearLayout circleContainer;
    /**
     * Called once by finishRunnable and then cleared, so setListener must be called again before
     * another unlock reaches it.
     */
    private ManiView listener;
    /**
     * True only when the device passes both AppUtils checks; then the ring keypad is painted and
     * touched directly and the digit buttons are hidden.
     */
    private boolean circleMode;

    private Context context;
    private Paint ringPaint = new Paint();
    private Paint fadePaint = new Paint();
    private boolean numberMode;
    /**
     * Maps a key position (button index, or ring slot 0..9) to the digit that key enters; identity
     * order unless numberMode shuffles it.
     */
    private String[] digits;
    private int ringColor = 0x55ffffff; // translucent white
    private Paint strokePaint = new Paint();
    private Paint digitPaint = new Paint();
    private Paint letterPaint = new Paint();
    /**
     * Starts equal to ringColor, so a pressed ring fills with the same translucent white its
     * outline uses.
     */
    private int highlightColor = ringColor;
    private boolean pressed = false;
    private String pressedKey = null;
    private int strokeWidth = 3;
    /**
     * Scratch x,y of the pressed ring, filled in dispatchDraw just before the highlight is drawn.
     */
    private int[] pressedCenter = new int[2];
    /**
     * A single black pixel stretched over the whole view by dispatchDraw; fadePaint's alpha sets
     * how dark the backdrop is.
     */
    private Bitmap backBuffer;

    /**
     * DST_OUT removes destination pixels wherever the source paints, so a stroke with this mode
     * cuts transparent ring shapes out of the dark backdrop.
     */
    private PorterDuffXfermode clearMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);

    private int circleRadius = 115; // in pixels
    private int circleGap = 60;
    /**
     * With the defaults this is 115 * 2 + 60 = 290 px; circle mode recomputes both values from dp
     * sizes.
     */
    private int spacing = circleRadius * 2 + circleGap; // vertical and horizontal spacing between circle origins

    /**
     * Set through setCircleAlpha; at 0.5 or above dispatchDraw cuts the rings out of the backdrop
     * before outlining them.
     */
    private float circleAlpha;
    private int centerX;
    private int centerY;
    private Rect srcRect;
    private Rect dstRect = new Rect();
    /**
     * Added to each row's centre Y so the digit text sits vertically around the ring centre.
     */
    private int digitOffset;
    private float digitGap;
    private int letterLineOffset;
    /**
     * Callers raise every label by this much to make room for letters; drawDigitLabel puts it back
     * for 0 and 1, which have none.
     */
    private float labelOffset;

    /**
     * Indexed by digit minus 2, so 2 maps to "ABC" and 7 to "PQRS"; 0 and 1 have no group.
     */
    private static String[] letterGroups = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    private float letterOffset;
    private boolean lettersReady;
    private TextView cancelView;

    /**
     * Both are set from outside and read only when finishRunnable runs; pendingSuccess wins if
     * both are true.
     */
    private boolean pendingSuccess;
    private boolean pendingFailure;
    /**
     * Compared as a whole string with the entered characters once four have been entered.
     */
    private String password;
    private Vibrator vibrator;

    /**
     * Its length, 4, is the PIN length: entry stops appending and checks the password when
     * enteredCount reaches it.
     */
    private final int[] dotIds = {R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4};

    private final int[] digitButtonIds = {R.id.pin0, R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4, R.id.pin5,
            R.id.pin6, R.id.pin7, R.id.pin8, R.id.pin9};

    /**
     * Only stores the context; all setup waits for onFinishInflate, when the child views exist.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public PinView(Context context) {
        super(context);
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The keypad, dots and password are set up only when the password flag is 1; otherwise
        // only the vibration setting below is read.
        if (1 == AppUtils.getPasswordFlag(context)) {
            numberMode = PreferenceUtils.getPreferenceBoolean(context, "key_number", false);
            if (numberMode) {
                // With a shuffled order a key's position no longer tells which digit it enters, so
                // every input path looks the digit up in digits.
                digits = AppUtils.shuffleDigits(10);
            } else {
                digits = new String[]{
                        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"
                };
            }

            ((TextView) findViewById(R.id.pin_tips)).setTypeface(AppUtils.getRobotoLightFont(context));
            cancelView = (TextView) findViewById(R.id.cancel);
            cancelView.setTypeface(AppUtils.getRobotoLightFont(context));
            cancelView.setOnClickListener(this);
            circleContainer = (LinearLayout) findViewById(R.id.pin_circle);
            int textColor = PreferenceUtils.getPreferenceInt(context, "key_text_color", Color.WHITE);
            ((TextView) findViewById(R.id.pin_tips)).setTextColor(textColor);
            cancelView.setTextColor(textColor);
            // Setting each dot to the normal image starts the entry empty.
            for (int id : dotIds) {
                ImageView imageView = (ImageView) findViewById(id);
                imageView.setImageResource(R.drawable.pin_btn_normal);
                dots.add(imageView);
            }

            circleMode = AppUtils.checkPerformanceMode(context) && AppUtils.isHighDensity(context);

            if (!circleMode) {
                for (int i = 0; i < digitButtonIds.length; i++) {
                    Button digitBtn = (Button) findViewById(digitButtonIds[i]);
                    int backgroundIndex = i;
                    if (numberMode) {
                        // Number mode picks the background by digit value, e.g. with digits[3] ==
                        // "7" button 3 gets buttonBackgrounds[7].
                        backgroundIndex = Integer.valueOf(digits[i]);
                    }
                    digitBtn.setBackgroundResource(PinSettings.buttonBackgrounds[backgroundIndex]);
                    // The label, like the background, shows the digit the button enters.
                    digitBtn.setText(digits[i]);
                    digitBtn.setOnClickListener(this);
                }
            } else {

                // A hardware layer gives the view its own offscreen layer, so the DST_OUT passes
                // in dispatchDraw erase only what this view drew there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setLayerType(LAYER_TYPE_HARDWARE, null);
                }

                // INVISIBLE rather than GONE keeps the button group's space in the layout while
                // hiding it.
                findViewById(R.id.pin_btn_group).setVisibility(INVISIBLE);
                View view = findViewById(R.id.pin_circle);
                LayoutParams circleLayout = (LayoutParams) view.getLayoutParams();
                circleLayout.bottomMargin = PreferenceUtils.dip2px(context, 20);
                view.setLayoutParams(circleLayout);

                // get size of circle (diameter) based on screen density
                float diameter = PreferenceUtils.dip2px(context, 75);

                // convert gap to pixels
                float pinGap = PreferenceUtils.dip2px(context, 18);

                // Example: a 150 px diameter and a 36 px gap give radius 75 and spacing 186, the
                // distance between neighbouring ring centres.
                circleRadius = (int) (diameter / 2);
                spacing = circleRadius * 2 + (int) pinGap;

                // The stroke width comes from the density switch below, with 2 px kept for
                // densities not listed.
                strokeWidth = 2;

                DisplayMetrics d = new DisplayMetrics();
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(d);

                switch (d.densityDpi) {
                    case DisplayMetrics.DENSITY_HIGH:

                        strokeWidth = 3;
                        break;

                    case DisplayMetrics.DENSITY_XHIGH:

                        strokeWidth = 4;
                        break;

                    case DisplayMetrics.DENSITY_XXHIGH:

                        strokeWidth = 5;
                        break;

                    case DisplayMetrics.DENSITY_XXXHIGH:

                        strokeWidth = 7;
                        break;
                }

                ringPaint = new Paint();                                        // reset clear mode ring paint
                ringPaint.setStyle(Paint.Style.STROKE);
                ringPaint.setStrokeWidth(strokeWidth);
                ringPaint.setAntiAlias(true);
                // Outlines use the translucent ringColor; ringPaint keeps the default opaque
                // colour, since with DST_OUT only its coverage decides what is erased.
                strokePaint.setColor(ringColor);
                strokePaint.setStyle(Paint.Style.STROKE);                // stroke paint for the rings
                strokePaint.setStrokeWidth(strokeWidth);
                strokePaint.setAntiAlias(true);

                digitPaint.setAntiAlias(true);                        // digit paint
                digitPaint.setSubpixelText(true);
                digitPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                digitPaint.setTextAlign(Paint.Align.CENTER);
                digitPaint.setColor(Color.WHITE);
                digitPaint.setTextSize(PreferenceUtils.sp2px(context, 33));

                digitPaint.setTypeface(AppUtils.getHelveticaFont(context));
                letterPaint.setTypeface(AppUtils.getHelveticaOtfFont(context));
                Paint.FontMetrics fontMetrics = digitPaint.getFontMetrics();
                float digitLineHeight = (float) Math.ceil(fontMetrics.bottom - fontMetrics.top);
                // The int cast binds before the division, so a 91.0 line height gives 91 / 4 = 22.
                digitOffset = (int) digitLineHeight / 4;        // determine offset of each digit's Y setting

                // Lets drawDigitLabel add letter lines; it is set only here, in circle mode.
                lettersReady = true;

                letterPaint.setAntiAlias(true);
                letterPaint.setSubpixelText(true);
                letterPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                letterPaint.setTextAlign(Paint.Align.CENTER);
                letterPaint.setColor(Color.WHITE);
                letterPaint.setTextSize(PreferenceUtils.sp2px(context, 10));

                // determine offset for the line of letters
                Paint.FontMetrics fontMetricsLetter = letterPaint.getFontMetrics();
                digitGap = PreferenceUtils.dip2px(context, 10);
                letterLineOffset = (int) Math.ceil(fontMetricsLetter.bottom - fontMetricsLetter.top);
                letterLineOffset = letterLineOffset / 4;

                labelOffset = PreferenceUtils.dip2px(context, 5); // label offset of 5dip
                // Letters sit this far below the digit baseline, e.g. a 20 px gap and a 25 px
                // letter line (25 / 4 = 6) give 20 + 6 + 6 = 32 px.
                letterOffset = digitGap + letterLineOffset + letterLineOffset;
            }
            password = PreferenceUtils.getPreferenceString(context, "key_passwords", "");
        }
        // When the preference is off the vibrator stays null and shakeAndVibrate skips vibrating.
        if (PreferenceUtils.getPreferenceBoolean(context, "key_vibration", true)) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (circleMode) {
            // Zero sizes are skipped so the centre and destination rect always come from a
            // laid-out view.
            if (w > 0 && h > 0) {
                // The bitmap is built once and reused across size changes; only a detach, which
                // recycles it, makes the next size change build it again.
                if (this.backBuffer == null) {
                    this.backBuffer = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_4444);
                    this.backBuffer.eraseColor(Color.BLACK);
                    this.srcRect = new Rect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
                }

                // All ring positions hang from this centre: ring 5 sits on it, the other rows are
                // one spacing above and below, and 0 is two spacings below.
                centerX = getWidth() / 2;
                centerY = getHeight() / 2;

                // Stretching the 1x1 srcRect over this full-view rect turns the single black pixel
                // into a full-view fill.
                this.dstRect = new Rect(0, 0, getWidth(), getHeight());
            }
        }
    }

    public final void setCircleAlpha(float alpha) {
        circleAlpha = alpha;
        // Maps 0..1 to a paint alpha, e.g. 0.6 gives (int) 153.0 = 153 out of 255.
        fadePaint.setAlpha((int) (circleAlpha * 255));
        invalidate();
    }

    /**
     * Wraps each circle draw so an exception from one ring is printed and the rest of the frame
     * still draws.
     */
    private static void drawCircle(float centerX, float centerY, float radius, Paint paint, Canvas canvas) {

        try {
            canvas.drawCircle(centerX, centerY, radius, paint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draw order matters: backdrop, optional cut-outs, ring outlines, pressed highlight,
        // labels, then the children through super so dots and text sit on top.
        if (circleMode) {
            if (backBuffer != null && !backBuffer.isRecycled()) {
                canvas.drawBitmap(this.backBuffer, srcRect, dstRect, fadePaint);
            }
            // Below 0.5 the outlines are drawn straight over the backdrop without clearing it
            // under them.
            if (circleAlpha >= 0.5) {

                // Strokes with this mode erase the backdrop along each ring outline; the mode is
                // removed afterwards because the same paint is reused later in the frame.
                ringPaint.setXfermode(clearMode);

                // clear circles
                drawCircle(centerX + spacing, centerY - spacing, circleRadius, ringPaint, canvas);        // 3
                drawCircle(centerX - spacing, centerY - spacing, circleRadius, ringPaint, canvas);        // 1
                drawCircle(centerX, centerY - spacing, circleRadius, ringPaint, canvas);                // 2
                drawCircle(centerX - spacing, centerY, circleRadius, ringPaint, canvas);                // 4
                drawCircle(centerX, centerY, circleRadius, ringPaint, canvas);                        // 5
                drawCircle(centerX + spacing, centerY, circleRadius, ringPaint, canvas);                // 6
                drawCircle(centerX, centerY + spacing, circleRadius, ringPaint, canvas);                // 8
                drawCircle(centerX - spacing, centerY + spacing, circleRadius, ringPaint, canvas);        // 7
                drawCircle(centerX + spacing, centerY + spacing, circleRadius, ringPaint, canvas);        // 9
                drawCircle(centerX, centerY + (spacing * 2), circleRadius, ringPaint, canvas);            // 0

                ringPaint.setXfermode(null);

            }
            // draw circles
            drawCircle(centerX, centerY + (spacing * 2), circleRadius, strokePaint, canvas);            // 0
            drawCircle(centerX - spacing, centerY - spacing, circleRadius, strokePaint, canvas);        // 1
            drawCircle(centerX, centerY - spacing, circleRadius, strokePaint, canvas);                // 2
            drawCircle(centerX + spacing, centerY - spacing, circleRadius, strokePaint, canvas);    // 3
            drawCircle(centerX - spacing, centerY, circleRadius, strokePaint, canvas);                // 4
            drawCircle(centerX, centerY, circleRadius, strokePaint, canvas);                        // 5
            drawCircle(centerX + spacing, centerY, circleRadius, strokePaint, canvas);                // 6
            drawCircle(centerX - spacing, centerY + spacing, circleRadius, strokePaint, canvas);    // 7
            drawCircle(centerX, centerY + spacing, circleRadius, strokePaint, canvas);                // 8
            drawCircle(centerX + spacing, centerY + spacing, circleRadius, strokePaint, canvas);    // 9

            // if pressed, draw a filled circle in the appropriate place
            if (pressedKey != null && pressed) {
                // The key string is parsed first; in normal order the digit is also its slot.
                int idx = Integer.valueOf(pressedKey);
                // With shuffled digits the slot is the key's position in digits, e.g. if digits[4]
                // is "9", pressing it highlights the left ring of the middle row.
                if (numberMode) {
                    for (int i = 0; i < digits.length; i++) {
                        if (pressedKey.equals(digits[i])) {
                            idx = i;
                            break;
                        }
                    }
                }
                switch (idx) {
                    case 0:
                        pressedCenter[0] = centerX;
                        pressedCenter[1] = centerY + (spacing * 2);
                        break;
                    case 1:
                        pressedCenter[0] = centerX - spacing;
                        pressedCenter[1] = centerY - spacing;
                        break;
                    case 2:
                        pressedCenter[0] = centerX;
                        pressedCenter[1] = centerY - spacing;
                        break;
                    case 3:
                        pressedCenter[0] = centerX + spacing;
                        pressedCenter[1] = centerY - spacing;
                        break;
                    case 4:
                        pressedCenter[0] = centerX - spacing;
                        pressedCenter[1] = centerY;
                        break;
                    case 5:
                        pressedCenter[0] = centerX;
                        pressedCenter[1] = centerY;
                        break;
                    case 6:
                        pressedCenter[0] = centerX + spacing;
                        pressedCenter[1] = centerY;
                        break;
                    case 7:
                        pressedCenter[0] = centerX - spacing;
                        pressedCenter[1] = centerY + spacing;
                        break;
                    case 8:
                        pressedCenter[0] = centerX;
                        pressedCenter[1] = centerY + spacing;
                        break;
                    case 9:
                        pressedCenter[0] = centerX + spacing;
                        pressedCenter[1] = centerY + spacing;
                        break;
                }
                // The disk is erased first and then filled with highlightColor, so the highlight
                // shows at that colour's own translucency over a cleared area rather than over the
                // backdrop.
                ringPaint.setXfermode(clearMode);
                ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                drawCircle(pressedCenter[0], pressedCenter[1], circleRadius, ringPaint, canvas);
                ringPaint.setXfermode(null);
                strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                strokePaint.setColor(highlightColor);
                drawCircle(pressedCenter[0], pressedCenter[1], circleRadius, strokePaint, canvas);
                // Restores the styles and colour shared with the outline pass, so the next frame
                // draws plain rings again.
                ringPaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setColor(ringColor);
            }

            // draw digits

            drawDigitLabel(canvas, digits[0], centerX, centerY + digitOffset + (spacing * 2) - labelOffset, letterPaint);

            // row 1
            drawDigitLabel(canvas, digits[1], centerX - spacing, centerY + digitOffset - spacing - labelOffset, letterPaint);
            drawDigitLabel(canvas, digits[2], centerX, centerY + digitOffset - spacing - labelOffset, letterPaint);
            drawDigitLabel(canvas, digits[3], centerX + spacing, centerY + digitOffset - spacing - labelOffset, letterPaint);

            // row 2
            drawDigitLabel(canvas, digits[4], centerX - spacing, centerY + digitOffset - labelOffset, letterPaint);
            drawDigitLabel(canvas, digits[5], centerX, centerY + digitOffset - labelOffset, letterPaint);
            drawDigitLabel(canvas, digits[6], centerX + spacing, centerY + digitOffset - labelOffset, letterPaint);

            // row 3
            drawDigitLabel(canvas, digits[7], centerX - spacing, centerY + digitOffset + spacing - labelOffset, letterPaint);
            drawDigitLabel(canvas, digits[8], centerX, centerY + digitOffset + spacing - labelOffset, letterPaint);
            drawDigitLabel(canvas, digits[9], centerX + spacing, centerY + digitOffset + spacing - labelOffset, letterPaint);
        }

        // Children draw after the custom layers, above them.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is recycled and dropped on detach; dispatchDraw skips it while it is null or
        // recycled.
        if (backBuffer != null) {
            backBuffer.recycle();
            backBuffer = null;
        }
    }

    /**
     * Parses the key so 0 and 1 are drawn labelOffset lower, undoing the lift callers apply and
     * centring them with no letters; 2..9 keep the lift and get their letter group letterOffset
     * below. A key that does not parse is printed and skipped.
     */
    private void drawDigitLabel(Canvas canvas, String key, float x, float y, Paint letterLinePaint) {
        try {
            int digit = Integer.valueOf(key);

            canvas.drawText(key, x, y + (digit > 1 ? 0 : labelOffset), digitPaint);

            if (lettersReady && digit > 1) {
                // The letters follow the digit's value, not its slot, so shuffled keys carry their
                // own letters.
                canvas.drawText(letterGroups[digit - 2], x, y + letterOffset, letterLinePaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = false;
        try {
            float x = event.getX();
            float y = event.getY();

            // These bounds enclose the whole grid: for centerX 540, spacing 186 and radius 75 they
            // give x from 279 to 801.
            int leftX = centerX - spacing - circleRadius;
            int rightX = centerX + spacing + circleRadius;
            int topY = centerY - spacing - circleRadius;
            // The bottom is two spacings down because the 0 ring sits below the third row; with
            // centerY 800 this gives topY 539 and bottomY 1247.
            int bottomY = centerY + spacing * 2 + circleRadius;

            switch (event.getAction()) {

                case MotionEvent.ACTION_DOWN:
                    // Hit tests are rectangular bands around the rings, so corners just outside a
                    // ring still count, and touches in gaps between bands set no key. Only circle
                    // mode has rings; the buttons take their own clicks.
                    if (circleMode && x > leftX && x < rightX && y > topY && y < bottomY) {
                        // Middle column, x from 465 to 615 with the numbers above. Rows are tested
                        // top to bottom: 2 up to 689, 0 from 1097, 5 from 725 to 875, 8 from 911
                        // to 1061.
                        if (x >= centerX - circleRadius && x <= centerX + circleRadius) {
                            if (y <= centerY - spacing + circleRadius) { // 2
                                pressedKey = digits[2];
                            } else if (y >= (centerY + spacing * 2) - circleRadius) { // 0
                                pressedKey = digits[0];
                            } else if (y >= centerY - circleRadius && y <= centerY + circleRadius) { // 5
                                pressedKey = digits[5];
                            } else if (y >= (centerY + spacing) - circleRadius && y <= centerY + spacing + circleRadius) { // 8
                                pressedKey = digits[8];
                            }
                        } else if (x <= leftX + circleRadius * 2 || x >= rightX - circleRadius * 2) {
                            boolean isLeftTouch = x <= leftX + circleRadius * 2;
                            if (y <= topY + circleRadius * 2) { // 1 3
                                pressedKey = isLeftTouch ? digits[1] : digits[3];
                            } else if (y >= (centerY + spacing) - circleRadius && y <= centerY + spacing + circleRadius) { // 7 9
                                pressedKey = isLeftTouch ? digits[7] : digits[9];
                            } else if (y >= centerY - spacing && y <= centerY + spacing) { // 4 6
                                pressedKey = isLeftTouch ? digits[4] : digits[6];
                            }
                        }

                        if (pressedKey != null) {
                            pressed = true;
                            invalidate();
                            // Consuming ACTION_DOWN makes the view receive the matching UP that
                            // commits the key, or the CANCEL that drops it.
                            return true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture, such as a swipe the pager takes over, enters no digit.
                    pressed = false;
                    pressedKey = null;
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    // Only an UP that follows a hit DOWN enters a digit.
                    if (pressed) {
                        pressed = false;
                        // Once four digits are in, further keys append nothing but still run the
                        // password check below on the unchanged input.
                        if (enteredCount < dotIds.length) {
                            cancelView.setText("Delete");
                            input.append(pressedKey);
                            enteredCount++;
                        }

                        if (enteredCount >= dotIds.length) {
                            if (input.toString().equals(password)) {
                                // Removing any pending run first means repeated matches queue
                                // finishRunnable just once; it runs 200 ms later, after the dot
                                // below is lit.
                                removeCallbacks(finishRunnable);
                                postDelayed(finishRunnable, 200);
                            } else {
                                // The entry is cleared later, in onAnimationEnd, not here.
                                shakeAndVibrate();
                            }
                        }
                        if (enteredCount > 0) {
                            // Lights the dot for the digit just entered, e.g. the fourth digit
                            // fills dots.get(3).
                            dots.get(enteredCount - 1).setImageResource(R.drawable.pin_btn_press);
                        }
                        invalidate();
                        pressedKey = null;
                        result = true;
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Touches this view does not consume fall back to the default handling.
        if (!result) {
            result = super.onTouchEvent(event);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        String key = "0";
        switch (view.getId()) {
            case R.id.pin1:
                key = "1";
                // In number mode button N enters digits[N], matching the label and background
                // onFinishInflate gave that button.
                if (numberMode) {
                    key = digits[1];
                }
                break;
            case R.id.pin2:
                key = "2";
                if (numberMode) {
                    key = digits[2];
                }
                break;
            case R.id.pin3:
                key = "3";
                if (numberMode) {
                    key = digits[3];
                }
                break;
            case R.id.pin4:
                key = "4";
                if (numberMode) {
                    key = digits[4];
                }
                break;
            case R.id.pin5:
                key = "5";
                if (numberMode) {
                    key = digits[5];
                }
                break;
            case R.id.pin6:
                key = "6";
                if (numberMode) {
                    key = digits[6];
                }
                break;
            case R.id.pin7:
                key = "7";
                if (numberMode) {
                    key = digits[7];
                }
                break;
            case R.id.pin8:
                key = "8";
                if (numberMode) {
                    key = digits[8];
                }
                break;
            case R.id.pin9:
                key = "9";
                if (numberMode) {
                    key = digits[9];
                }
                break;
            case R.id.pin0:
                key = "0";
                if (numberMode) {
                    key = digits[0];
                }
                break;
            case R.id.cancel:
                // With nothing entered, cancel leaves the PIN page: if the parent is a ViewPager
                // it switches to page 1.
                if (enteredCount == 0) {
                    ViewParent viewParent = getParent();
                    if (viewParent instanceof ViewPager) {
                        ((ViewPager) viewParent).setCurrentItem(1);
                    }
                    return;
                }
                // Otherwise cancel works as backspace: it drops the last character, clears its
                // dot, and restores the cancel label once the entry is empty.
                input.deleteCharAt(input.length() - 1);
                dots.get(enteredCount - 1).setImageResource(R.drawable.pin_btn_normal);
                enteredCount--;
                if (enteredCount == 0) {
                    cancelView.setText(R.string.button_cancel);
                }
                return;
        }

        // Same entry and password-check steps as the ACTION_UP branch of onTouchEvent.
        if (enteredCount < dotIds.length) {
            input.append(key);
            enteredCount++;
        }

        if (enteredCount >= dotIds.length) {
            if (input.toString().equals(password)) {
                removeCallbacks(finishRunnable);
                postDelayed(finishRunnable, 200);
            } else {
                shakeAndVibrate();
            }
        }
        if (enteredCount > 0) {
            dots.get(enteredCount - 1).setImageResource(R.drawable.pin_btn_press);
            cancelView.setText("Delete");
        }
    }

    public final void setPendingSuccess(boolean enable) {
        pendingSuccess = enable;
    }

    public final void setPendingFailure(boolean enable) {
        pendingFailure = enable;
    }


    private void shakeAndVibrate() {
        // Loaded once, on the first mismatch, with this view as listener; a later mismatch
        // restarts it only after the previous run ended, so a running shake is not restarted.
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(context, R.anim.shake);
            shakeAnimation.setAnimationListener(this);
            circleContainer.startAnimation(shakeAnimation);
        } else if (shakeAnimation.hasEnded()) {
            circleContainer.startAnimation(shakeAnimation);
        }
        if (vibrator != null) {
            // Vibrates for 400 ms when the vibration preference was on at inflate time.
            vibrator.vibrate(400);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Clears the whole entry after a failed attempt so the next four keys start fresh.
        enteredCount = 0;
        input.delete(0, input.length());
        for (ImageView dot : dots) {
            dot.setImageResource(R.drawable.pin_btn_normal);
        }
        cancelView.setText(R.string.button_cancel);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public final void setListener(ManiView listener) {
        this.listener = listener;
    }

    private Runnable finishRunnable = new Runnable() {
        @Override
        public void run() {
            // One listener callback is chosen, camera before notification before plain unlock, and
            // the listener is then dropped, so this unlocks at most once per setListener.
            if (listener != null) {
                if (pendingSuccess) {
                    listener.openCamera();
                } else if (pendingFailure) {
                    listener.openNotification();
                } else {
                    listener.onUnlocked();
                }
                listener = null;
            }
        }
    };
}

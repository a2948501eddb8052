/*
 * Lays out and draws a string one character at a time, either in columns running top to bottom and
 * right to left or in rows running left to right, depending on virtical. onDraw calls textDraw,
 * which builds a fresh CurrentState and feeds each character to charDrawProcess. That method draws
 * the character with drawChar and moves the shared pos with goNext, or with goNextLine for
 * newlines. checkLineChangable keeps a character on its line when the next one is closing
 * punctuation. Sizes and the three TextStyle objects come from setFontSize, and onMeasure takes
 * the view size from calcDrawRect; goNext wraps against that size.
 */
package jp.raltetro.dokonokoapp.view.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * View that draws text either vertically or horizontally.
 */
public class VerticalTextView extends View {
    public static final int MAX_PAGE = 1024;

    /**
     * Margin in pixels before the first character of a line; horizontal mode also uses it as the
     * left start, the right margin and the bottom limit.
     */
    private static final int TOP_SPACE = 18;
    private static final int BOTTOM_SPACE = 18;

    private static final int FONT_COLOR = Color.BLACK;

    private static final String FONT_PATH = "ipam.ttf";

    /**
     * Cursor and parse state for one drawing pass; textDraw creates a new one each pass, so
     * nothing carries over between draws.
     */
    class CurrentState {
        String rubyText = "";
        String bodyText = "";
        String buf = "";
        boolean isTitle = false;
        boolean isDrawEnable = true;
        boolean isRubyEnable = true;


        boolean isRuby = false;
        boolean isKanjiBlock = false;
        boolean isRubyBody = false;
        boolean lineChangable = true;
        boolean isPageEnd = false;

        boolean hasImage = false;
        String strPrev = "";
        String sAfter = "";
        String str = "";

        /**
         * Baseline point of the next character; drawChar, goNext and goNextLine change it in
         * place.
         */
        PointF pos = new PointF();
        PointF rpos = new PointF();
        PointF rubyStart = new PointF();
        PointF rubyEnd = new PointF();
    }

    /**
     * Paint plus advance metrics for one size: fontSpace is the step between characters (equal to
     * the text size) and lineSpace is the step between lines, twice that, so size 32 gives 32 and
     * 64.
     */
    class TextStyle {
        public Paint paint = new Paint();

        float fontSpace = 0;
        float lineSpace = 0;

        TextStyle (int size) {
            paint.setTextSize(size);
            paint.setColor(FONT_COLOR);
            // Reads mFace at construction, so a new typeface only applies once setFontSize
            // rebuilds the styles.
            paint.setTypeface(mFace);
            paint.setAntiAlias(true);
            paint.setSubpixelText(true);
            fontSpace = (float)size;
            lineSpace = (float)(fontSpace * 2);
        }
    }

    /**
     * Sizes in pixels; setFontSize overwrites all three, keeping the title at 1.5 times and the
     * ruby at half the body size.
     */
    int TITLE_SIZE = 48;
    int FONT_SIZE  = 32;
    int RUBY_SIZE  = 16;

    /**
     * Set in onMeasure; goNext and goNextLine wrap against these, and initPos starts vertical text
     * from the right edge of width.
     */
    int height = 0;
    int width  = 0;

    private TextStyle titleStyle;
    private TextStyle bodyStyle;
    private TextStyle rubyStyle;

    private String text = "";

    private Typeface mFace;
    Context mContext;

    /**
     * true draws columns top to bottom and right to left; false draws rows left to right and top
     * to bottom.
     */
    public boolean virtical = true;

    private boolean clacPageFlag = false;

    public VerticalTextView(Context context) {
        this(context, null);
        init(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Starts with the default typeface and builds the styles for the default body size of 32.
     */
    private void init(Context context) {
        mContext = context;

        mFace = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        setFontSize(FONT_SIZE);
        rubyStyle.lineSpace = bodyStyle.lineSpace;
    }

    public String getText() {
        return text;
    }

    /**
     * Asks for a new measure as well as a redraw, because the measured size depends on the text.
     */
    public void setText(String text) {
        this.text = text;
        reset(true);
    }

    /**
     * Both values go through Color.parseColor, which throws on a string it cannot parse.
     * setFontSize and setFont build new paints in FONT_COLOR, so call this after them.
     */
    public void setColor(String color, String bgcolor) {
        titleStyle.paint.setColor(Color.parseColor(color));
        bodyStyle.paint.setColor(Color.parseColor(color));
        rubyStyle.paint.setColor(Color.parseColor(color));
        this.setBackgroundColor(Color.parseColor(bgcolor));
        reset(true);
    }

    /**
     * A null path returns to the default typeface; otherwise the file is loaded with
     * Typeface.createFromFile. Rerunning setFontSize at the current size rebuilds the paints so
     * they take the new mFace.
     */
    public void setFont(String path) {
        if (path != null) {
            mFace = Typeface.createFromFile(path);
        } else {
            mFace = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        }
        setFontSize(FONT_SIZE);
        reset(true);
    }

    /**
     * Size 32 gives a title of 48 and ruby of 16; size 15 gives a title of (int)22.5 = 22 and ruby
     * of 7 by integer division. Ruby lineSpace copies the body's so ruby lines step like body
     * lines.
     */
    public void setFontSize(int size) {
        TITLE_SIZE = (int)(size * 1.5);
        FONT_SIZE = size;
        RUBY_SIZE = size / 2;
        titleStyle = new TextStyle(TITLE_SIZE);
        bodyStyle = new TextStyle(FONT_SIZE);
        rubyStyle = new TextStyle(RUBY_SIZE);
        rubyStyle.lineSpace = bodyStyle.lineSpace;
        reset(true);
    }

    /**
     * With false nothing happens; with true it asks for a new measure pass and a redraw.
     */
    public void reset(boolean isReDraw) {
        if(isReDraw) {
            requestLayout();
            invalidate();
        }
    }

    /**
     * Ignores the parent's measure specs and takes the size from calcDrawRect, so the view is as
     * large as its text needs.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      Rect r = calcDrawRect();
      width = r.width();
      height = r.height();
      setMeasuredDimension(width, height);
    }

    /**
     * Only invalidates, so width and height keep the values measured before the mode change.
     */
    public void toggleMode() {
        virtical = !virtical;
        invalidate();
    }

    /**
     * True for a character that has a CharSetting with angle 90 and encodes to fewer than two
     * bytes in the default charset, which on Android is UTF-8, so an ASCII character.
     */
    boolean checkHalf(String s) {
        CharSetting set = CharSetting.getSetting(s);
        boolean ret = false;
        if((set != null) && (s.getBytes().length < 2) && set.angle == 90) {
            ret = true;
        }
        return ret;
    }

    /**
     * 文字描写
     *
     * @param canvas    Canvas オブジェクト
     * @param str       描写する文字
     * @param pos       描写位置座標
     * @param style     スタイルオブジェクト
     * @param isRealDraw    描写指示
     */
    public void drawChar (Canvas canvas,
                          String str,
                          PointF pos,
                          TextStyle style,
                          boolean isRealDraw) {

        CharSetting set = CharSetting.getSetting(str);
        float fontSpace = style.fontSpace;
        float offset = 0;
        // In vertical mode a rotated half-width character takes half a cell: pulling y back by
        // fontSpace/2 before goNext adds a full fontSpace nets an advance of 16 at size 32.
        if(virtical && checkHalf(str)) {
            pos.y -= fontSpace / 2;
        }
        // A single-byte character with no setting is drawn upright in vertical mode and shifted
        // right by 0.2 of a cell, 6.4 px at size 32.
        if(virtical && set == null && str.getBytes().length < 2) {
            offset = (float)0.2;
        }
        // With isRealDraw false only the position changes run, so a pass can lay out text without
        // painting it.
        if(isRealDraw) {
            // The rotation by set.angle is made about the current point, and set.x and set.y are
            // offsets in units of fontSpace; save and restore keep the rotation from reaching
            // later characters.
            if((set != null) && virtical) {
                canvas.save();
                canvas.rotate(set.angle, pos.x, pos.y);
                canvas.drawText(str, pos.x + (set.x * fontSpace), pos.y + (set.y * fontSpace), style.paint);
                canvas.restore();
            } else {
                canvas.drawText(str, pos.x + (fontSpace * offset), pos.y, style.paint);
            }
        }
        // The same half-cell correction along x, made after drawing in horizontal mode.
        if(!virtical && checkHalf(str)) {
            pos.x -= fontSpace / 2;
        }
    }

    /**
     * 文字列描写
     *
     * @param canvas    Canvas オブジェクト
     * @param str       描写する文字列
     * @param pos       描写位置座標
     * @param style     スタイルオブジェクト
     * @param isRealDraw    描写指示
     */
    public boolean drawString(Canvas canvas, String str, PointF pos, TextStyle style, boolean isRealDraw) {
        // Stops at the first character for which goNext reports that text ran past the last line,
        // and returns false; wrapping is always allowed here, with no punctuation rule.
        boolean ret = true;
        for(int i = 0; i < str.length(); i++) {
            String s = str.charAt(i) + "";
            drawChar(canvas, s, pos, style, isRealDraw);
            if(!goNext(s, pos, style, true)) {
                ret = false;
                break;
            }

        }
        return ret;
    }

    /**
     * 次行以降移動
     *
     * @param pos   現在地座標
     * @param type  スタイルオブジェクト
     */
    boolean goNextLine(PointF pos, TextStyle type, float range) {
        // range scales the step, so 0.5 gives the half line used for consecutive newlines. In
        // vertical mode at size 32, x=200 moves to 136 and y returns to 18 + 32 = 50. The position
        // changes even when false reports that the new column or row left the view.
        boolean ret = true;
        if(virtical) {
            pos.x -= (type.lineSpace * range);
            pos.y = TOP_SPACE + type.fontSpace;
            if (pos.x <= 0) {
                ret = false;
            }
        } else {
            pos.y += (type.lineSpace * range);
            pos.x = TOP_SPACE;
            if (pos.y >= height - TOP_SPACE) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * 文字送り
     *
     * @param str   描写文字
     * @param pos   現在地座標
     * @param type  スタイルオブジェクト
     */
    boolean goNext(String str, PointF pos, TextStyle type, boolean lineChangable) {
        // Wraps when the next cell would pass the bottom margin, or leave less than one cell
        // before the right margin in horizontal mode; for height 400 at size 32 that means y above
        // 350. With lineChangable false it steps past the limit instead, so one character hangs
        // over the edge.
        boolean ret = true;
        float fontSpace = type.fontSpace;

        boolean isLineChangeState = false;

        if(virtical) {
            if(pos.y + type.fontSpace > height - BOTTOM_SPACE) {
                isLineChangeState = true;
            }
        } else {
            if(pos.x + type.fontSpace > width - TOP_SPACE - type.fontSpace ) {
                isLineChangeState = true;
            }
        }

        if(!(isLineChangeState && lineChangable)) {
            if (virtical) {
                pos.y += fontSpace;
            } else {
                pos.x += fontSpace;
            }
        } else {
            ret = goNextLine(pos, type, 1);
        }
        return ret;
    }

    /**
     * 最初の文字の描写座標初期化
     *
     * @param pos 描写座標
     */
    void initPos(PointF pos) {
        // Vertical text starts one lineSpace in from the right edge, with the baseline one cell
        // below the top margin because text draws above y; width 600 at size 32 gives x=536 and
        // y=50.
        if(virtical) {
            pos.x = width  - bodyStyle.lineSpace;
            pos.y = TOP_SPACE + bodyStyle.fontSpace;
        } else {
            pos.x = TOP_SPACE;
            pos.y = bodyStyle.lineSpace;
        }
    }

    /**
     * 行頭描写位置
     *
     * @param pos 描写座標
     */
    PointF getHeadPos(PointF pos, TextStyle style) {
        // Returns a new point with pos's coordinates, so the caller can move it without moving
        // pos.
        PointF res = new PointF();
        if(virtical) {
            res.x = pos.x;
            res.y = pos.y;
        } else {
            res.x = pos.x;
            res.y = pos.y;
        }
        return res;
    }



    /**
     * ルビ描写位置
     *
     * @param current 描写座標
     */
    PointF getRubyPos(CurrentState current) {
        // In vertical mode ruby goes one body cell right of rubyStart and one ruby cell above it,
        // then rises by half the amount it is longer than the base span: 6 ruby characters (96)
        // over a base of 64 rise by 16. Only vertical mode clamps at TOP_SPACE.
        PointF res = new PointF();
        if(virtical) {
            res.x = (current.rubyStart.x + bodyStyle.fontSpace);
            res.y = (current.rubyStart.y - rubyStyle.fontSpace);
            if(current.pos.y - current.rubyStart.y > 0) {
                res.y = (float)(res.y - (((current.rubyText.length() * rubyStyle.fontSpace) - (current.pos.y - current.rubyStart.y)) * 0.5));
            }
            if(res.y < TOP_SPACE) {
                res.y = TOP_SPACE;
            }
        } else {
            res.x = (current.rubyStart.x);
            res.y = (current.rubyStart.y - bodyStyle.fontSpace);
            if(current.pos.x - current.rubyStart.x > 0) {
                res.x = (float)(res.x - (((current.rubyText.length() * rubyStyle.fontSpace) - (current.pos.x - current.rubyStart.x)) * 0.5));
            }
        }

        return res;
    }

    /**
     * 描写処理
     *
     * @param canvas Canvas オブジェクト
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The result that reports overflow is dropped here.
        super.onDraw(canvas);
        textDraw(canvas, true, this);
    }
    
    /**
     * Draws onto the given canvas and returns whether all the text fit.
     */
    public boolean drawPage(Canvas canvas,View v) {
    	return textDraw(canvas, true,v);
    }

    /**
     * 文字列分析&描写
     *
     * @param canvas    Canvas オブジェクト
     * @param enable    描写指示
     */
    public boolean textDraw(Canvas canvas, boolean enable,View v) {
    	boolean flag = true;

        // A fresh state on each call means each draw lays out the whole text again from its first
        // character.
        CurrentState current = new CurrentState();

        initPos(current.pos);
        initPos(current.rpos);

        current.isDrawEnable = enable;
        for(int index = 0; index < text.length(); index++) {
        	
            // Each character starts with wrapping allowed; checkLineChangable may turn it off for
            // that character only.
            current.lineChangable = true;
            current.strPrev = current.str;
            current.str = "" + text.charAt(index);
            // For the last character sAfter is empty, which matches no punctuation mark.
            current.sAfter = ((index + 1 < text.length()) ? ("" + text.charAt(index + 1)) : "");
            if(!charDrawProcess(canvas ,current)) {
            	flag = false;
            	break;
            }
        }
        return flag;
    }

    /**
     * 描写処理
     *
     * @param canvas    Canvas オブジェクト
     * @param current   現在文字状態
     */
    boolean charDrawProcess(Canvas canvas, CurrentState current) {

        // A newline that directly follows another advances only half a line, so blank lines take
        // half the space.
        boolean ret = true;

        TextStyle type = bodyStyle;

        //改行処理
        if (current.str.equals("\n")) {
            //連続改行の場合は短縮で進む
            if (current.strPrev.equals("\n")) {
                ret = goNextLine(current.pos, type, (float) 0.5);
            } else {
                ret = goNextLine(current.pos, type, 1);
            }
        } else {
            drawChar(canvas, current.str, current.pos, type, current.isDrawEnable);
            // The overflowing character has already been drawn when goNext reports the end.
            if(!goNext(current.str, current.pos, type, checkLineChangable(current))) {
                current.isPageEnd = true;
                // Unless isRubyBody is set, false here makes textDraw stop.
                ret = current.isRubyBody;
            }
        }
        return ret;
    }

    /**
     * 行末処理可否　判定処理
     *
     * @param current   現在文字状態
     */
    boolean checkLineChangable(CurrentState current) {
        // When the next character is closing punctuation such as 。 、 」 or ), a wrap after the
        // current character is refused, so goNext steps past the limit. The mark is then drawn
        // hanging at the end of the line instead of starting the next one, and the wrap falls
        // after it.
        if(!current.lineChangable) {
            //改行禁止状態から次に進む場合（禁則文字の次の文字を折り返して良い）
            current.lineChangable = true;
        } else {
            //現在の文字の次の文字が禁則文字なら改行禁止状態にする
            if(
                                (current.sAfter.equals("。")) ||
                                (current.sAfter.equals("、")) ||
                                (current.sAfter.equals("」")) ||
                                (current.sAfter.equals("』")) ||
                                (current.sAfter.equals(")")) ||
                                (current.sAfter.equals("）")) ||
                                (current.sAfter.equals("]")) ||
                                (current.sAfter.equals("］")) ||
                                (current.sAfter.equals("}")) ||
                                (current.sAfter.equals("｝")) ||
                                (current.sAfter.equals("〉")) ||
                                (current.sAfter.equals("】")) ||
                                (current.sAfter.equals("〕")) ||
                                (current.sAfter.equals("，")) ||
                                (current.sAfter.equals("．")) ||
                                (current.sAfter.equals(".")) ||
                                (current.sAfter.equals(","))
            ) {
                current.lineChangable = false;
            }
        }
        return current.lineChangable;
    }

    /**
     * 縦書描写領域算出処理
     *
     * @return 描写領域
     */
    private Rect calcDrawRect() {
        // Width adds one fontSpace and one lineSpace for each line, so 3 lines at size 32 give 3 ×
        // (32 + 64) = 288. Height fits the longest line, both margins and one spare cell: 10
        // characters give 18 + 320 + 32 + 18 = 388. Lines are counted without wrapping or
        // half-width narrowing.
        Rect area = new Rect();
        TextStyle type = new TextStyle(FONT_SIZE);
        // String.split drops trailing empty strings, so trailing newlines add no width, while an
        // empty text still yields one element and one column.
        String[] str = text.split("\n");
        // Each column takes a character's width and a line space.
        area.right = (int)((type.fontSpace * str.length) + (type.lineSpace * str.length));
        int max = 0;
        for(String s: str) {
            int len = s.length();
            if(max < len)max = len;
        }
        area.bottom = (int)(TOP_SPACE + (type.fontSpace * max) + bodyStyle.fontSpace + BOTTOM_SPACE);
        return area;
    }
}

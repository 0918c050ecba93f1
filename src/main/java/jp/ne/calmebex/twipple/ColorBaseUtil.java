/*
 * Applies the current Design from SettingReader to Android views and works out ARGB colours for
 * tweets, dates and title bars. setColor walks a view tree recursively and passes each view to
 * private change* helpers, chosen by its widget class, its resource id and the design's type
 * (PLANE, IMAGE or TEXTURE). The tweet colour helpers return packed colour ints and fall back to
 * white when the design or a colour is missing. setTweetSelector builds on getTweetBgColor to
 * install a pressed-state background. The title-bar helpers read the base colour through the
 * static TimelineHomeActivity.instance, so that activity must exist before they are called;
 * cleanupView detaches the drawables the other methods set.
 */
package jp.ne.calmebex.twipple;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.ne.calmebex.twipple.design.Color;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.setting.SettingReader;
import jp.ne.calmebex.twipple.timeline.TimelineUserActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineHomeActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMentionActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageActivity;
import jp.ne.calmebex.twipple.timeline.tab.TimelineMessageConversationActivity;

public class ColorBaseUtil {

    /**
     * 指定したViewに対して、デザイン設定を適用する。
     *
     * @param context
     * @param view    デザインの適用先とするViewオブジェクト。
     */
    public static void setColor(Activity context, View view) {
        // The design is fetched again on every recursive call. A null view or a missing design
        // ends the walk at this node, and its children are not touched.
        Design currentDesign = SettingReader.getInstance(context).getCurrentDesign();
        if (view == null || currentDesign == null) return;

        // Viewのタイプ判断を行い、個別に独自処理を行う。
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                setColor(context, viewGroup.getChildAt(i));
            }
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            changeTextColor(currentDesign, textView);
            // Only the view with id hot_title_text_view gets a bitmap background in addition to
            // its text colour.
            if (textView.getId() == R.id.hot_title_text_view) changeTextBgImage(context, currentDesign, textView);
        }
        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;
            changeLayoutColor(currentDesign, layout);
            // For the tweet_detail_header layout, the gradient replaces the flat background that
            // changeLayoutColor has just set, because both write the view background.
            if (layout.getId() == R.id.tweet_detail_header) changeLayoutGradientColor(currentDesign, view);
        }
        if (view instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) view;
            changeLayoutColor(currentDesign, scrollView);
        }
        if (view instanceof ListView) {
            ListView listView = (ListView) view;
            changeLayoutColor(currentDesign, listView);
            changeListViewDivider(currentDesign, listView); // Divider変更
        }
        if (view instanceof ExpandableListView) {
            ExpandableListView exListView = (ExpandableListView) view;
            changeLayoutColor(currentDesign, exListView);
            changeExpandableListViewDivider(currentDesign, exListView); // Divider変更
        }
        if (view instanceof ImageView) {
            // The design type decides how an image view is filled: PLANE gives a flat colour,
            // IMAGE a centre-cropped picture with a tint, and TEXTURE a repeated tile.
            switch (currentDesign.getDesignType()) {
                case PLANE:
                    changeSimpleImageView(context, currentDesign, (ImageView) view);
                    break;
                case IMAGE:
                    changeImageView(context, currentDesign, (ImageView) view);
                    break;
                case TEXTURE:
                    changeLayoutRepeatImage(context, currentDesign, (ImageView) view);
                    break;
            }
        }
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // Only the tweet edit field gets a background colour; other EditText views keep their
            // own.
            if (editText.getId() == R.id.TweetEditText) changeLayoutColor(currentDesign, view);
        }
    }

    /**
     * Tweetの背景色を返す。
     *
     * @param context
     * @param view
     * @param type
     * @return 背景色。取得できない場合は-1。
     */
    public static int getTweetBgColor(Activity context, View view, TweetType type) {
        // android Color.WHITE, returned here when the view or design is missing, is -1 as an int,
        // so it is the same value as the -1 named in the Javadoc.
        Design currentDesign = SettingReader.getInstance(context).getCurrentDesign();
        if (view == null || currentDesign == null)
            return android.graphics.Color.WHITE;

        Color color = null;
        // In the direct-message timeline every tweet uses the NORMAL colour, whatever type the
        // caller passed.
        if (context instanceof TimelineMessageActivity)
            // DirectMessage系
            type = TweetType.NORMAL;
        // For IMAGE or TEXTURE designs in the mention and user timelines, the type is also forced
        // to NORMAL. For example, a MENTION tweet there takes getBackgroundColor(view.getId())
        // instead of the mention colour. This override also replaces MULTI_REPLAY.
        if (currentDesign.getDesignType() != Design.DesignType.PLANE && (context instanceof TimelineMentionActivity || context instanceof TimelineUserActivity)) {
            // メンション部分のみ、ハイライトさせない
            type = TweetType.NORMAL;
        }
        switch (type) {
            case NORMAL:

                // The NORMAL colour is looked up by the view's resource id, so tweets of the same
                // type can get different colours in different views.
                color = currentDesign.getBackgroundColor(view.getId());
                break;
            case MY:

                color = currentDesign.getBackground_mytweet();
                break;
            case MENTION:

                color = currentDesign.getBackground_mention();
                break;
            case MULTI_REPLAY:

                // マルチリプライの背景
                return context.getResources().getColor(R.color.tweet_bg_multi_reply);
        }
        return convertAndroidColor(color);
    }

    /**
     * Picks the design's text colour for a tweet type. It has the same null fallbacks as
     * getTweetBgColor but none of its activity-based overrides. MULTI_REPLAY matches no case,
     * leaves color null, and so gets white.
     */
    public static int getTweetTextColor(Activity context, View view, TweetType type) {
        Design currentDesign = SettingReader.getInstance(context).getCurrentDesign();
        if (view == null || currentDesign == null)
            return android.graphics.Color.WHITE;

        Color color = null;

        switch (type) {
            case NORMAL:
                color = currentDesign.getTextColor(view.getId());
                break;
            case MY:

                color = currentDesign.getText_mytweet();
                break;
            case MENTION:

                color = currentDesign.getText_mention();
                break;
        }

        return convertAndroidColor(color);

    }


    /**
     * Chooses the timestamp colour. When readStatus is 0, it uses the balloon date colour in a
     * direct-message conversation and the subtext colour elsewhere; any other value uses the
     * unread text colour in both. Without a design the result is white.
     */
    public static int getDateColor(Activity context, int readStatus) {
        Design currentDesign = SettingReader.getInstance(context).getCurrentDesign();
        if (currentDesign == null)
            return android.graphics.Color.WHITE;

        Color color;
        if (context instanceof TimelineMessageConversationActivity) {// DirectMessageの場合は、直接メッセージ内の時刻を返す。
            if (readStatus == 0) {

                color = currentDesign.getBalloon_date();
            } else {

                color = currentDesign.getUnreadtext();
            }
        } else {
            if (readStatus == 0) {

                color = currentDesign.getSubtext();
            } else {

                color = currentDesign.getUnreadtext();
            }
        }
        return convertAndroidColor(color);
    }

    /**
     * Packs a design Color into an Android ARGB int and keeps its alpha; a null colour becomes
     * opaque white.
     */
    private static int convertAndroidColor(Color twippleColor) {
        if (twippleColor == null)
            return android.graphics.Color.WHITE;

        return android.graphics.Color.argb(twippleColor.getColorAlpha(), twippleColor.getColorR(), twippleColor.getColorG(), twippleColor.getColorB());
    }

    /**
     * ここで独自にselector処理を行う。
     */
    public static boolean setTweetSelector(Activity context, final View view, TweetType type) {
        // Returns false when no design is set or the design is not PLANE, meaning no selector was
        // installed. Otherwise it returns true, including the case below where installation is
        // skipped.
        final Design currenDesign = SettingReader.getInstance(context.getApplicationContext()).getCurrentDesign();
        if (currenDesign == null)
            // 設定なし。←エラー
            return false;

        if (currenDesign.getDesignType() != Design.DesignType.PLANE)
            // シンプル以外は、selectorを適用しない
            return false;

        // Color.WHITE is also -1, so a white tweet colour, including the white fallbacks of
        // getTweetBgColor, returns true here without installing a background.
        int tweetColor = getTweetBgColor(context, view, type);
        if (tweetColor == -1)
            return true;

        // Fills the whole canvas with the tweet colour. Alpha and colour-filter requests do
        // nothing, so this drawable cannot be faded or tinted.
        Drawable tweetColorDrawable = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                canvas.drawColor(tweetColor);
            }

            @Override
            public void setAlpha(int i) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {
                return 0;
            }
        };

        // StateListDrawable uses the first state set that matches. A pressed view shows
        // transparent, and every unpressed state shows the tweet colour.
        StateListDrawable stadrawables = new StateListDrawable();
        // Pushed state
        stadrawables.addState(new int[]{android.R.attr.state_pressed}, context.getResources().getDrawable(android.R.color.transparent));
        // Normal state
        stadrawables.addState(new int[]{-android.R.attr.state_pressed}, tweetColorDrawable);

        // Replaces whatever background the view had before.
        view.setBackgroundDrawable(stadrawables);

        return true;
    }

    /**
     * For PLANE designs only, makes the view's background transparent on each touch-down. Nothing
     * in this listener restores the background afterwards.
     */
    public static void setSelector(Activity context, final View view) {
        final Design currenDesign = SettingReader.getInstance(context.getApplicationContext()).getCurrentDesign();
        if (currenDesign == null)
            // 設定なし。←エラー
            return;

        if (currenDesign.getDesignType() != Design.DesignType.PLANE)
            // シンプル以外は、selectorを適用しない
            return;

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
                }
                // Returning false leaves the event unconsumed, so the view's own click and press
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Sets the trend-scroll text colour on the given button with the alpha dropped, so the text is
     * opaque. Without a design or colour the button is left unchanged.
     */
    public static void setHotwordsButtonTextColor(Context context, TextView wordsBtn) {
        Design currenDesign = SettingReader.getInstance(context).getCurrentDesign();
        if (currenDesign == null)
            return;

        Color wordsColor = currenDesign.getText_trend_scroll();
        if (wordsColor == null)
            return;
        wordsBtn.setTextColor(android.graphics.Color.rgb(wordsColor.getColorR(), wordsColor.getColorG(), wordsColor.getColorB()));
    }

    /**
     * The text colour is looked up by view id and its alpha is dropped. A null lookup leaves the
     * current colour in place.
     */
    private static void changeTextColor(Design currentDesign, TextView textView) {
        final int id = textView.getId();
        Color textColor = currentDesign.getTextColor(id);
        if (textColor != null) {
            textView.setTextColor(android.graphics.Color.rgb(textColor.getColorR(), textColor.getColorG(), textColor.getColorB()));
        }
    }

    /**
     * Wraps the design's bitmap for this view id as the background. Any exception while loading is
     * printed, and the view keeps its previous background.
     */
    private static void changeTextBgImage(Activity context, Design currentDesign, TextView textView) {
        final int id = textView.getId();
        try {
            Bitmap textBg = currentDesign.getBackgroundImage(context, id);
            textView.setBackgroundDrawable(new BitmapDrawable(textBg));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws a vertical gradient from the start colour to the end colour over the first 100 pixels.
     * CLAMP holds the end colour below that, so in a 150-pixel header the bottom 50 pixels are
     * solid end colour. Nothing changes unless both colours are set.
     */
    private static void changeLayoutGradientColor(Design currenDesign, View view) {
        final Color startColor = currenDesign.getGradation_start();
        final Color endColor = currenDesign.getGradation_end();
        if (startColor == null || endColor == null) return;

        ShapeDrawable sd = new ShapeDrawable();
        int colorStart = 100;
        sd.getPaint().setShader(new LinearGradient(0, 0, 0, colorStart,
                android.graphics.Color.argb(startColor.getColorAlpha(), startColor.getColorR(), startColor.getColorG(), startColor.getColorB()),
                android.graphics.Color.argb(endColor.getColorAlpha(), endColor.getColorR(), endColor.getColorG(), endColor.getColorB()), Shader.TileMode.CLAMP));
        view.setBackgroundDrawable(sd);
    }

    /**
     * Sets the background colour, with alpha, from the design lookup by view id; a null lookup
     * keeps the existing background. This is used for layouts, scroll views, lists and the tweet
     * edit field.
     */
    private static void changeLayoutColor(Design currentDesign, View view) {
        final int id = view.getId();
        Color viewColor = currentDesign.getBackgroundColor(id);
        if (viewColor != null) {
            view.setBackgroundColor(android.graphics.Color.argb(viewColor.getColorAlpha(), viewColor.getColorR(), viewColor.getColorG(), viewColor.getColorB()));
        }
    }

    /**
     * Uses the design's separator colour as a divider 1 pixel high; without that colour the list
     * keeps its current divider.
     */
    private static void changeListViewDivider(Design currentDesign, ListView view) {
        Color viewColor = currentDesign.getSeparator();
        if (viewColor != null) {
            ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.argb(viewColor.getColorAlpha(), viewColor.getColorR(), viewColor.getColorG(), viewColor.getColorB()));
            view.setDivider(colorDrawable);
            view.setDividerHeight(1); // 分離線の高さ
        }
    }

    /**
     * Same as the ListView case, but also sets the child divider, so group rows and child rows
     * share the separator.
     */
    private static void changeExpandableListViewDivider(Design currentDesign, ExpandableListView view) {
        Color viewColor = currentDesign.getSeparator();
        if (viewColor != null) {
            ColorDrawable colorDrawable = new ColorDrawable(android.graphics.Color.argb(viewColor.getColorAlpha(), viewColor.getColorR(), viewColor.getColorG(), viewColor.getColorB()));
            view.setDivider(colorDrawable);
            view.setChildDivider(colorDrawable);
            view.setDividerHeight(1); // 分離線の高さ
        }
    }

    /**
     * PLANE design: only the background colour for the view id is applied, and the image content
     * is left alone.
     */
    private static void changeSimpleImageView(Activity context, Design currentDesign, ImageView view) {
        final int id = view.getId();
        Color bgcolor = currentDesign.getBackgroundColor(id);
        if (bgcolor == null) return;
        view.setBackgroundColor(android.graphics.Color.argb(bgcolor.getColorAlpha(), bgcolor.getColorR(), bgcolor.getColorG(), bgcolor.getColorB()));
    }

    /**
     * IMAGE design: shows the design's picture for this id, centre-cropped. When there is no
     * picture, or loading throws, it falls back to the background colour for the id.
     */
    private static void changeImageView(Activity context, Design currentDesign, ImageView view) {
        final int id = view.getId();
        Bitmap image;
        try {
            image = currentDesign.getBackgroundImage(context, id);
            if (image != null) {
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                view.setImageBitmap(image);
                Color filter = currentDesign.getBaseColor();
                // The base colour is drawn with SRC_OVER on top of the picture, so its alpha sets
                // how strongly it tints. A null base colour throws here, and the catch then
                // applies the background colour in addition to the picture already set.
                view.setColorFilter(android.graphics.Color.argb(filter.getColorAlpha(), filter.getColorR(), filter.getColorG(), filter.getColorB()), PorterDuff.Mode.SRC_OVER);
            } else {
                Color bgcolor = currentDesign.getBackgroundColor(id);
                if (bgcolor == null) return;
                view.setBackgroundColor(android.graphics.Color.argb(bgcolor.getColorAlpha(), bgcolor.getColorR(), bgcolor.getColorG(), bgcolor.getColorB()));
            }
        } catch (Exception e) {
            Color bgcolor = currentDesign.getBackgroundColor(id);
            if (bgcolor == null) return;
            view.setBackgroundColor(android.graphics.Color.argb(bgcolor.getColorAlpha(), bgcolor.getColorR(), bgcolor.getColorG(), bgcolor.getColorB()));
        }
    }

    /**
     * TEXTURE design: tiles the bitmap as the background in both directions. A missing image or a
     * failed load leaves the view unchanged apart from the printed exception.
     */
    private static void changeLayoutRepeatImage(Activity context, Design currentDesign, ImageView view) {
        final int id = view.getId();
        Bitmap image;
        try {
            image = currentDesign.getBackgroundImage(context, id);
            if (image != null) {
                BitmapDrawable tileBmpDwb = new BitmapDrawable(image);
                tileBmpDwb.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                view.setBackgroundDrawable(tileBmpDwb);

                // ImageView.setColorFilter applies to the image content, not to the tiled
                // background set above.
                Color filter = currentDesign.getBaseColor();
                view.setColorFilter(android.graphics.Color.argb(filter.getColorAlpha(), filter.getColorR(), filter.getColorG(), filter.getColorB()), PorterDuff.Mode.SRC_OVER);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the image and background drawables throughout the tree, so the views no longer hold
     * the bitmaps and drawables assigned by the methods above.
     */
    public static void cleanupView(View view) {
        if (view instanceof ImageView) {
            ImageView iv = (ImageView) view;
            iv.setImageDrawable(null);
        }
        view.setBackgroundDrawable(null);

        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            int size = vg.getChildCount();
            for (int i = 0; i < size; i++) {
                cleanupView(vg.getChildAt(i));
            }
        }
    }


    /**
     * Maps the base-colour setting to a fixed title-bar colour resource. The result -1 means
     * black, white or OTHER, and getColorBgTitle uses it to fall back to the design.
     * TimelineHomeActivity.instance must be non-null.
     */
    public static int getBaseColorForTitle() {
        int color = -1;
        SettingReader.BaseColor ec = ((MyApplication) TimelineHomeActivity.instance.getApplication()).getBaseColor(TimelineHomeActivity.instance);

        if (ec == SettingReader.BaseColor.BASE_COLOR_BLACK || ec == SettingReader.BaseColor.BASE_COLOR_WHITE) {
            return color;
        }

        if (ec == SettingReader.BaseColor.BASE_COLOR_PINK) {
            color = TimelineHomeActivity.instance.getResources().getColor(R.drawable.titlebar_pink);
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_BEIGE) {
            color = TimelineHomeActivity.instance.getResources().getColor(R.drawable.titlebar_beige);
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_BLUE) {
            color = TimelineHomeActivity.instance.getResources().getColor(R.drawable.titlebar_blue);
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_GREEN) {
            color = TimelineHomeActivity.instance.getResources().getColor(R.drawable.titlebar_green);
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_CHOCO_MINT) {
            color = TimelineHomeActivity.instance.getResources().getColor(R.drawable.titlebar_choco_mint);
        } else if (ec == SettingReader.BaseColor.OTHER) {

        }
        return color;
    }

    /**
     * Same mapping as getBaseColorForTitle, but it returns the drawable resource id. The result 0
     * means black, white or OTHER, which have no title drawable.
     */
    public static int getBaseDrawableResIdForTitle() {
        int color = 0;
        SettingReader.BaseColor ec = ((MyApplication) TimelineHomeActivity.instance.getApplication()).getBaseColor(TimelineHomeActivity.instance);

        if (ec == SettingReader.BaseColor.BASE_COLOR_BLACK || ec == SettingReader.BaseColor.BASE_COLOR_WHITE) {
            return color;
        }

        if (ec == SettingReader.BaseColor.BASE_COLOR_PINK) {
            color = R.drawable.titlebar_pink;
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_BEIGE) {
            color = R.drawable.titlebar_beige;
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_BLUE) {
            color = R.drawable.titlebar_blue;
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_GREEN) {
            color = R.drawable.titlebar_green;
        } else if (ec == SettingReader.BaseColor.BASE_COLOR_CHOCO_MINT) {
            color = R.drawable.titlebar_choco_mint;
        } else if (ec == SettingReader.BaseColor.OTHER) {
        }

        return color;
    }

    /**
     * Title background colour: the fixed base colour when getBaseColorForTitle gives one;
     * otherwise the design's title colour with alpha, or white when the design or colour is
     * missing.
     */
    public static int getColorBgTitle() {
        int color = getBaseColorForTitle();
        if (color == -1) {
            Design currentDesign = SettingReader.getInstance(TimelineHomeActivity.instance).getCurrentDesign();
            if (currentDesign == null)
                return android.graphics.Color.WHITE;
            Color titleColor = currentDesign.getTitleColor();
            if (titleColor == null)
                return android.graphics.Color.WHITE;
            color = android.graphics.Color.argb(titleColor.getColorAlpha(),
                    titleColor.getColorR(), titleColor.getColorG(), titleColor.getColorB());
        }
        return color;
    }

    /**
     * A fixed dark gradient from #2C2C2C to #1B1B1B over the first 100 pixels, clamped below that,
     * and independent of any design.
     */
    public static Drawable getDefaultDrawableForTitle() {
        ShapeDrawable sd = new ShapeDrawable();
        sd.getPaint().setShader(new LinearGradient(0, 0, 0, 100, android.graphics.Color.parseColor("#2C2C2C"),
                android.graphics.Color.parseColor("#1B1B1B"), Shader.TileMode.CLAMP));
        return sd;
    }

    // Tweetの種別
    public enum TweetType {
        /**
         * NORMAL uses per-view design colours, and MY and MENTION use the design's own-tweet and
         * mention colours. MULTI_REPLAY gets a fixed background only in getTweetBgColor.
         */
        NORMAL, MY, MENTION, MULTI_REPLAY
    }
}

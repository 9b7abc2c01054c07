/*
 * Builds the accessibility setup guide entirely in code inside a scroll view: a title, a button
 * row, a lead line, three illustrated steps, a permission explanation, a note on brand naming, a
 * divider and a second button row. addStep appends the label, description and image for one step.
 * createButtonRow makes a fresh row on each call, so the same pair of buttons can appear both
 * above and below the steps. Every size in dp goes through dpToPx, and each row's two clicks go to
 * GuideClickListener objects told apart by the int 0 or 1.
 */
package com.pelrerix.app;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** 开启无障碍的分步引导页。 */
public class GuideActivity extends Activity {
    @Override public final void onCreate(Bundle b) {
        super.onCreate(b);
        // The ScrollView holds only the one column child, so all content goes into page and the
        // whole page scrolls; sv is shown by setContentView at the end.
        ScrollView sv = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Sides and top get 20dp, while the bottom gets 32dp, leaving extra room under the last
        // button row.
        int pad = dpToPx(20);
        page.setPadding(pad, pad, pad, dpToPx(32));
        sv.addView(page);

        TextView title = new TextView(this);
        title.setText("开启无障碍，只要 3 步");
        title.setTextSize(22);
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(0, 0, 0, dpToPx(8));
        page.addView(title);
        // 上方也放一排"返回 / 立即开启"，正下方就是按钮，不用滚到底
        LinearLayout btnsTop = createButtonRow();
        LinearLayout.LayoutParams pt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pt.topMargin = dpToPx(14);
        page.addView(btnsTop, pt);

        TextView lead = new TextView(this);
        lead.setText("不知道去哪儿开？下面三步照着做就行：");
        lead.setTextSize(15);
        lead.setTextColor(Color.parseColor("#444444"));
        lead.setLineSpacing(dpToPx(2), 1f);
        lead.setPadding(0, dpToPx(16), 0, dpToPx(12));
        page.addView(lead);

        addStep(page,
                "第 1 步",
                "在「无障碍」设置页，把页面滑到最底部，在「其他」里找到「已安装的服务」（有的手机叫「已下载的服务」），点它。",
                R.drawable.guide_step1);
        addStep(page,
                "第 2 步",
                "在列表里找到绿色图标的「短剧声控助手」，右侧显示「已关闭」就是它了，点右边的箭头进去。",
                R.drawable.guide_step2);
        addStep(page,
                "第 3 步",
                "打开右上角的开关，底部弹出确认框时点「确定」。",
                R.drawable.guide_step3);

        TextView risk = new TextView(this);
        // The blank lines between permission entries come from the doubled line breaks in this
        // literal.
        risk.setText("🔍  确认框里的三项权限，是什么意思？\n\n"
                + "👆  监测您的操作\n"
                + "     看到页面上出现「上滑继续」的提示\n\n"
                + "📖  检索窗口内容\n"
                + "     读出那句提示，判断该不该翻页\n\n"
                + "👉  执行手势\n"
                + "     替你做一次上滑动作\n\n"
                + "🔒  仅此而已：不读别的内容，也不上传你的屏幕。");
        risk.setTextSize(14);
        risk.setTextColor(Color.parseColor("#6B4410"));
        risk.setLineSpacing(dpToPx(3), 1.05f);
        int rp = dpToPx(14);
        risk.setPadding(rp, rp, rp, rp);
        // The rounded, outlined background is built in code rather than from a resource: a fill
        // colour, 10dp corners and a 1dp border.
        GradientDrawable rbg = new GradientDrawable();
        rbg.setColor(Color.parseColor("#FFF6E9"));
        rbg.setCornerRadius(dpToPx(10));
        rbg.setStroke(dpToPx(1), Color.parseColor("#FFE0B2"));
        risk.setBackground(rbg);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = dpToPx(14);
        // risk carries its own layout params, so the addView below uses rlp and keeps the 14dp
        // bottom margin.
        risk.setLayoutParams(rlp);
        page.addView(risk);

        TextView vendorNote = new TextView(this);
        vendorNote.setText("不同品牌手机的叫法可能略有差别（小米/OPPO/vivo 常叫「无障碍服务」或「已下载的服务」），"
                + "但思路完全一样：进到已安装的服务列表，找到「短剧声控助手」，把开关打开、点确定。");
        vendorNote.setTextSize(13);
        vendorNote.setTextColor(Color.parseColor("#888888"));
        vendorNote.setLineSpacing(dpToPx(2), 1f);
        vendorNote.setPadding(0, dpToPx(6), 0, dpToPx(18));
        page.addView(vendorNote);

        View sep = new View(this);
        sep.setBackgroundColor(Color.parseColor("#E5E7EB"));
        // The height is 1 raw pixel and does not go through dpToPx, so the divider stays one pixel
        // thick at any density.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        sp.topMargin = dpToPx(20);
        sp.bottomMargin = dpToPx(4);
        page.addView(sep, sp);

        // A second row is built rather than reusing btnsTop, because an Android view can have only
        // one parent and adding btnsTop again would throw.
        LinearLayout btns = createButtonRow();
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        bp.topMargin = dpToPx(16);
        page.addView(btns, bp);
        setContentView(sv);
    }

    /**
     * Returns a new horizontal row holding a back button and an open button, each with a new
     * listener tagged 0 for back and 1 for open. Both buttons get width 0 and weight 1, so they
     * split the row evenly after the 10dp left margin on the second button.
     */
    public final LinearLayout createButtonRow() {
        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        Button back = new Button(this);
        back.setText("返 回");
        back.setTextSize(15);
        back.setTextColor(Color.parseColor("#5A6068"));
        back.setBackgroundColor(Color.parseColor("#EFF1F4"));
        back.setPadding(0, dpToPx(13), 0, dpToPx(13));
        back.setOnClickListener(new GuideClickListener(this, 0));
        Button go = new Button(this);
        go.setText("立即开启 →");
        go.setTextSize(15);
        go.setTextColor(Color.WHITE);
        go.setBackgroundColor(Color.parseColor("#FF5722"));
        go.setPadding(0, dpToPx(13), 0, dpToPx(13));
        go.setOnClickListener(new GuideClickListener(this, 1));
        btns.addView(back, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        gp.leftMargin = dpToPx(10);
        btns.addView(go, gp);
        return btns;
    }

    /**
     * Appends three views to page in order: the step label, its description and its image. The
     * image box has a fixed height of 60% of the screen, so every step takes the same vertical
     * space whatever the picture's size.
     */
    public final void addStep(LinearLayout page, String step, String desc, int imgRes) {
        TextView t = new TextView(this);
        t.setText(step);
        t.setTextSize(16);
        t.setTextColor(Color.parseColor("#FF5722"));
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, dpToPx(10), 0, dpToPx(4));
        page.addView(t);
        TextView d = new TextView(this);
        d.setText(desc);
        d.setTextSize(15.5f);
        d.setTextColor(Color.BLACK);
        d.setLineSpacing(dpToPx(2), 1f);
        d.setPadding(0, 0, 0, dpToPx(10));
        page.addView(d);
        ImageView iv = new ImageView(this);
        iv.setImageResource(imgRes);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setAdjustViewBounds(true);
        // 允许图片高度铺开，尽量完整显示
        int maxH = (int) (getResources().getDisplayMetrics().heightPixels * 0.6f);
        iv.setMaxHeight(maxH);
        // The layout height and the max height are both maxH. With heightPixels of 2400 that comes
        // to 1440 px, and FIT_CENTER scales the picture to fit inside that box and centres it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxH);
        lp.bottomMargin = dpToPx(14);
        iv.setLayoutParams(lp);
        page.addView(iv);
    }

    /**
     * Multiplies by the display density and adds 0.5 before the int cast, so the result rounds to
     * the nearest pixel instead of truncating. At density 2.75, 14dp is 38.5 + 0.5 = 39 px and
     * 20dp is 55 + 0.5 = 55.5, which becomes 55.
     */
    public final int dpToPx(int dp) {
        float s = getResources().getDisplayMetrics().density;
        return (int) (dp * s + 0.5f);
    }
}

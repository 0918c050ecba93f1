/*
 * Draws one list row per Design, reading ownership flags from the host activity's "design" shared
 * preferences each time a row is drawn. A row shows a cached thumbnail, the localised name, a
 * price or purchased button, a checkmark or cart icon, and optional site and sample buttons that
 * open their URLs through LinkMaker. Count and items come straight from the list it was given, and
 * completePurchase sets a single ownership flag.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.design.SubCategory;
import jp.ne.calmebex.twipple.util.LinkMaker;

public class DesignSelectListAdapter extends ArrayAdapter<Design> {

    protected final Activity activity;

    protected List<Design> designList;
    
    protected LayoutInflater layoutInflater = null;
    private String language = null;
    private String selectedDesignID = null;
    
    private SubCategory category = null;
    private boolean isAllDesignPay = false;
    
    public DesignSelectListAdapter(Activity activity, int layout, SubCategory category, boolean isAllDesignPay, List<Design> designList, String lang, String selectedDesignID,
            String categoryName, ListView listView) {
        super(activity.getApplicationContext(), layout, designList);
        this.activity = activity;
        this.designList = designList;
        this.selectedDesignID = selectedDesignID;
        layoutInflater = (LayoutInflater) activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.category = category;
        this.isAllDesignPay = isAllDesignPay;
    }

    @Override
    public int getCount() {
        return designList.size();
    }

    @Override
    public Design getItem(int position) {
        return designList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so every view below gets its content and visibility set on
        // every branch, and nothing from a previous row stays visible.
        View view = convertView;
        if (view == null) {
            view = layoutInflater.inflate(R.layout.design_list_row, null);
        }
        Design design = getItem(position);

        // The language is read again for each row from the current locale and is also used later
        // by the sample button's click handler.
        language = activity.getResources().getConfiguration().locale.getLanguage();
        
        /**
         * デザインのサムネイル画像を設定.
         */
        ImageView image = (ImageView) view.findViewById(R.id.design_list_image);
        image.setImageBitmap(
                DesignSelectUtil.getThumbnailImageFromCache(activity.getApplicationContext(), design.getDesignThumnnailImage())
        );

        /**
         * デザイン名を設定.
         */
        TextView name = (TextView) view.findViewById(R.id.design_list_brand_name);
        name.setText(design.getDesignName(language));
        
        Button priceBtn = (Button) view.findViewById(R.id.design_list_price_button);
        boolean bought = false;
        SharedPreferences sp = activity.getSharedPreferences("design", Activity.MODE_PRIVATE);
        // PAY and END_OF_SALE designs show a price button, which reads "purchased" once their
        // product ID is flagged. Other types hide it with INVISIBLE, which keeps its space in the
        // row.
        if (design.getPayType().equals(Design.PayType.PAY) || design.getPayType().equals(Design.PayType.END_OF_SALE)) {
            String productId = design.getDesignPayID();
            if (sp.getBoolean(productId, false)) {
                priceBtn.setText(R.string.design_purchased_button);
                bought = true;
            } else {
                priceBtn.setText(design.getPaidPrice(language));
            }
            priceBtn.setVisibility(View.VISIBLE);
        } else {
            priceBtn.setVisibility(View.INVISIBLE);
        }
        
        ImageView checkIcon = (ImageView) view.findViewById(R.id.design_list_icon);
        // Compares against the ID passed by the activity; a null selectedDesignID simply leaves
        // every row unchecked.
        if (design.getDesignID().equals(selectedDesignID)) {
            checkIcon.setImageResource(R.drawable.checkmark);
        } else {
            checkIcon.setImageResource(R.drawable.checkmark_no);
        }
        
        // The cart replaces the checkmark for an unowned PAY design (END_OF_SALE is not included).
        // It also does so for every row of an unbought PAY category that contains a free design.
        // Example: category PAY, package flag false, isAllDesignPay false means every row, even
        // the selected one, shows the cart.
        if ((design.getPayType().equals(Design.PayType.PAY) && !bought)
                || (category.getPayType().equals(SubCategory.CategoryPayType.PAY) && !sp.getBoolean(category.getCategoryPayID(), false)
                        && !isAllDesignPay)) {
            checkIcon.setImageResource(R.drawable.cart);
        }
        
        Button siteBtn = (Button) view.findViewById(R.id.design_list_official_site_button);
        // A null or empty display URL hides the site button; otherwise its click opens that URL.
        if (design.getDesignDisplayURL() != null && !design.getDesignDisplayURL().equals("")) {
            siteBtn.setVisibility(View.VISIBLE);
            siteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkMaker.setActionViewForAu(activity, design.getDesignDisplayURL());
                }});
        } else {
            siteBtn.setVisibility(View.INVISIBLE);
        }

        Button sampleBtn = (Button) view.findViewById(R.id.design_list_sample_button);
        // The sample URL is looked up per language, so a design may show a sample button in one
        // locale but not in another.
        if (design.getDesignSampleURL(language) != null && !design.getDesignSampleURL(language).equals("")) {
            sampleBtn.setVisibility(View.VISIBLE);
            sampleBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinkMaker.setActionViewForAu(activity, design.getDesignSampleURL(language));
                }});
        } else {
            sampleBtn.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    /**
     * Sets and commits only the given product's flag; unlike the activity's method, it neither
     * expands a package nor redraws the list.
     */
    public void completePurchase(String productId) {
        SharedPreferences.Editor e = activity.getSharedPreferences("design", Activity.MODE_PRIVATE).edit();
        e.putBoolean(productId, true);
        e.commit();
    }
}

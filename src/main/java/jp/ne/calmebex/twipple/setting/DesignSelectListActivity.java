/*
 * Shows the designs of one sub-category passed in the launching intent, lets the user apply a
 * design or buy it, and can offer the whole category as one paid package from a list footer.
 * onCreate reads the sub-category, works out whether every design is paid, and starts thumbnail
 * loading in the background. It then wires the billing observer and service and builds the footer
 * and the row adapter. Ownership is kept as boolean flags in the "design" shared preferences,
 * keyed by product ID, and the rows, the footer and click handling all read those flags. After a
 * purchase, completePurchase writes the flags and restarts the screen so everything is rebuilt
 * from them.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.billing.BillingPurchaseObserver;
import jp.ne.calmebex.twipple.billing.BillingService;
import jp.ne.calmebex.twipple.billing.ResponseHandler;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.design.Design.PayType;
import jp.ne.calmebex.twipple.design.SubCategory;
import jp.ne.calmebex.twipple.design.SubCategory.CategoryPayType;

/**
 * デザイン一覧のリストを表示する画面を表すクラス.
 */
public class DesignSelectListActivity extends Activity {
    private String language = null;
    private String title = null;
    private BillingService mBillingService;
    private Handler mHandler;
    private BillingPurchaseObserver mPurchaseObserver;
    /**
     * Product ID of the category package, which is also the preferences key that marks the package
     * as bought; it stays empty until onCreate reads it from the sub-category.
     */
    private String categoryProductId = "";
    private CategoryPayType categoryPayType = CategoryPayType.FREE;
    private String notes = "";
    /**
     * Stays true only if no design in the list has PayType.FREE, so an empty list leaves it true.
     * When it is false, a paid category must be bought as a whole before row clicks do anything.
     */
    private boolean isAllDesignPay = true;
    private SubCategory subCategory = null;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(this.getClass().getSimpleName(), "onCreate");
        
        // The intent must carry extras, since getExtras() is used directly; "SelectedCategoryName"
        // holds a serialized SubCategory object that the rest of onCreate depends on.
        String selectedDesignID = (String) this.getIntent().getExtras().getSerializable("SelectedDesignID");
        subCategory = (SubCategory) this.getIntent().getExtras().getSerializable("SelectedCategoryName");
        List<Design> list = subCategory.getDesignList();
        categoryPayType = subCategory.getPayType();
        categoryProductId = subCategory.getCategoryPayID();
        
        // The locale's language code picks the localised notes, title and package price, and is
        // passed to the adapter.
        language = this.getResources().getConfiguration().locale.getLanguage();
        notes = subCategory.getNotes(language);
        title = subCategory.getCategoryName(language);
        
        this.setTitle(title);
        
        this.setContentView(R.layout.design_list);
        ListView listView = (ListView) findViewById(R.id.design_list);

        List<String> thumbnailUrlList = new ArrayList<String>();
        // A single pass collects thumbnail URLs in list order and clears isAllDesignPay at the
        // first FREE design.
        for (Design design : list) {
            thumbnailUrlList.add(design.getDesignThumnnailImage());
            if (design.getPayType() == PayType.FREE) {
                isAllDesignPay = false;
            }
        }
        
        // 非同期でサムネイルファイルを取得し、キャッシュする
        Log.d("DesignSelectListActivity", "GetThumbnailTask execute");
        // From API 11 a plain execute() runs AsyncTasks one at a time, so the thread-pool executor
        // lets thumbnail loading run alongside other tasks.
        if (Build.VERSION.SDK_INT >= 11) {
            new GetThumbnailTask(this, thumbnailUrlList, listView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            new GetThumbnailTask(this, thumbnailUrlList, listView).execute();
        }

        // onCreate runs on the main thread, so this Handler is bound to the main looper before it
        // is handed to the purchase observer.
        mHandler = new Handler();
        mPurchaseObserver  = new BillingPurchaseObserver(this, mHandler);
        mPurchaseObserver.setDesignSelectListActivity(this);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        ResponseHandler.register(mPurchaseObserver);
        
        // If the package flag is already set and every design is paid, each design's own product
        // ID is marked as owned too, so rows show as purchased.
        SharedPreferences sp = getSharedPreferences("design", MODE_PRIVATE);
        if (sp.getBoolean(categoryProductId, false)) {
            Editor e = sp.edit();
            if (isAllDesignPay && subCategory.getCategoryPayID().equals(categoryProductId)) {
                for (Design design : subCategory.getDesignList()) {
                    e.putBoolean(design.getDesignPayID(), true);
                }
            }
            e.commit();
        }

        // Decides whether the footer offers a purchase. Example: in a PAY category of three paid
        // designs where two flags are set, the loop finds the third and buyable is true; with all
        // three set it stays false. If the category contains a free design, the package can be
        // bought only until its own flag is set. A FREE category is never buyable.
        boolean buyable = false;
        if (categoryPayType == CategoryPayType.PAY) {
            if (isAllDesignPay) {
                // 未購入のデザインが1つでもあればパッケージ購入可能
                for (Design design : list) {
                    if (!sp.getBoolean(design.getDesignPayID(), false)) {
                        buyable = true;
                        break;
                    }
                }
            } else if (!sp.getBoolean(categoryProductId, false)) {
                buyable = true;
            }
        }
        
        View footer = makeFooter(categoryProductId, categoryPayType, subCategory.getPaidPrice(language), buyable);
        // Adding the footer as not selectable keeps it from reaching the item click listener, so
        // the cast to Design there only sees real rows.
        listView.addFooterView(footer, null, false);

        /** デザインリストアダプターにインスタンスを追加 */
        listView.setAdapter(
                new DesignSelectListAdapter(this, R.layout.user_list_select_row, subCategory, isAllDesignPay, list, 
                        language, selectedDesignID, title, listView)
        );

        /** 行選択時の処理を設定 */
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /** 選択されたデザイン取得 */
                ListView listView = (ListView) parent;
                // There is no header view, so the position maps straight to a Design from the
                // adapter.
                Design design = (Design) listView.getItemAtPosition(position);
                SharedPreferences sp = getSharedPreferences("design", MODE_PRIVATE);
                // 未購入の有料デザインをクリックした場合、これ以上の処理を進めない
                if (categoryPayType == CategoryPayType.FREE
                        || sp.getBoolean(categoryProductId, false)
                        || isAllDesignPay) {
                    String productId = design.getDesignPayID();
                    
                    // Any design that is not FREE (PAY or END_OF_SALE) and whose product ID has no
                    // owned flag starts a purchase of that ID. Owned or free designs are applied
                    // instead.
                    if (design.getPayType() != PayType.FREE && !sp.getBoolean(productId, false)) {
                        if (!mBillingService.checkBillingSupported()) {
                            Toast.makeText(DesignSelectListActivity.this,
                                    DesignSelectListActivity.this.getResources().getString(R.string.cannot_connect_market_message),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // A false result shows a failure toast, while a
                                // NullPointerException during the request shows an error dialog
                                // instead.
                                boolean ret =
                                    mBillingService.requestPurchase(productId, "");
                                if (!ret) {
                                    Toast.makeText(DesignSelectListActivity.this,
                                            DesignSelectListActivity.this.getResources().getString(R.string.design_get_purchase_failure),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (NullPointerException ex) {
                                DesignSelectUtil.displayDialog(DesignSelectListActivity.this, getString(R.string.design_purchase_request_error_message));
                            }
                        }
                    } else {
                        // 選択されたデザインが無料の場合は、通常のデザイン選択処理を行う
                        /** 選択したデザインで更新 */
                        Log.d("DesignSelectTableActivity", "DesignSelectExecutor execute");
                        if (Build.VERSION.SDK_INT >= 11) {
                            new DesignSelectExecutor(DesignSelectListActivity.this, design, DesignSelectExecutor.DesignDataType.OTHER).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new DesignSelectExecutor(DesignSelectListActivity.this, design, DesignSelectExecutor.DesignDataType.OTHER).execute();
                        }
                    }
                }
            }
        });
    }
    
    /**
     * The observer is registered again each time the screen starts because onStop removes it, so
     * purchase responses are handled only while the screen is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mPurchaseObserver);
    }
    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mPurchaseObserver);
    }
    
    /**
     * Releases the billing service binding and removes the observer from ResponseHandler.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mBillingService.unbind();
        ResponseHandler.unregister(mPurchaseObserver);
    }
    
    /**
     * Builds the footer with the category notes and an info message that depends on
     * TwippleUtils.isPro. The button has three states: hidden together with the message for a FREE
     * category, a package purchase for productId when buyable, and otherwise shown but disabled.
     */
    private View makeFooter(final String productId, CategoryPayType payType, String price, boolean buyable) {
        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View countView = inflater.inflate(R.layout.design_list_fotter, null);
        
        Button setBtn = (Button) countView.findViewById(R.id.design_list_set_button);
        
        // subCategory is assigned in onCreate before this method is called, so the notes are
        // always filled on that path.
        if (subCategory != null) {
            TextView notesView = (TextView) countView.findViewById(R.id.design_list_notes);
            notesView.setText(notes);
            notesView.setPadding(0, (int) TwippleUtils.convertPixel(this, 20), 0, 0);
        }
        
        TextView infoMessage = (TextView) countView.findViewById(R.id.design_list_information_message);
        if (TwippleUtils.isPro(this)) {
            infoMessage.setText(R.string.design_information_message_pro);
        } else {
            infoMessage.setText(R.string.design_information_message);
        }
        
        if (payType.equals(CategoryPayType.FREE)) {
            setBtn.setVisibility(View.GONE);
            infoMessage.setVisibility(View.GONE);
        } else if (buyable) {
            // Label is the package string followed by the price in parentheses, e.g. price "¥300"
            // gives "<label>(¥300)".
            StringBuffer labelBuf = new StringBuffer();
            labelBuf.append(getString(R.string.design_buy_package_button));
            labelBuf.append("(");
            labelBuf.append(price);
            labelBuf.append(")");
            
            setBtn.setText(labelBuf.toString());
            setBtn.setVisibility(View.VISIBLE);
            setBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mBillingService.checkBillingSupported()) {
                        Toast.makeText(DesignSelectListActivity.this,
                                DesignSelectListActivity.this.getResources().getString(R.string.cannot_connect_market_message),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            boolean ret = mBillingService.requestPurchase(productId, "");
                            if (!ret) {
                                Toast.makeText(DesignSelectListActivity.this,
                                        DesignSelectListActivity.this.getResources().getString(R.string.design_get_purchase_failure),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (NullPointerException ex) {
                            DesignSelectUtil.displayDialog(DesignSelectListActivity.this, getString(R.string.design_purchase_request_error_message));
                        }
                    }
                }});
        } else {
            // The button keeps whatever text the layout gives it; it is only disabled.
            setBtn.setEnabled(false);
            setBtn.setVisibility(View.VISIBLE);
        }
        
        return countView;
    }

    /**
     * Records a finished purchase of productId. Nothing happens if the flag is already set, so a
     * repeated notice for the same product neither rewrites flags nor restarts the screen. For a
     * package purchase in an all-paid category, every design's flag is set in the same edit.
     */
    public void completePurchase(String productId) {
        SharedPreferences sp = getSharedPreferences("design", MODE_PRIVATE);
        if (!sp.getBoolean(productId, false)) {
            Editor e = sp.edit();
            e.putBoolean(productId, true);
            // カテゴリパッケージ購入時
            if (isAllDesignPay && subCategory.getCategoryPayID().equals(productId)) {
                for (Design design : subCategory.getDesignList()) {
                    e.putBoolean(design.getDesignPayID(), true);
                }
            }
            // commit() writes synchronously, so the restarted instance below reads the new flags.
            e.commit();
            // Finishing and relaunching with the same intent rebuilds the list, footer and buyable
            // state from the updated preferences, with no-animation transitions so the reload is
            // not visible.
            this.finish();
            this.startActivity(this.getIntent());
            this.overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_no_animation);
        }
    }
}

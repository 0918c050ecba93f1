/*
 * Shows a grid of design thumbnails for one subcategory, or the built-in simple colours. It marks
 * the current design and any unpaid ones, and drives in-app purchase of a single design or of the
 * whole category. onCreate reads the lists from the intent extras and derives pay flags from the
 * "design" SharedPreferences. It then builds the table rows, starts a thumbnail download task and
 * wires the billing observer. Ownership is stored in that preference file as booleans keyed by
 * product ID; completePurchase writes them and restarts the activity so every cell is rebuilt.
 * viewMap ties each thumbnail URL to its ImageView so invalidateViews can refill the images from
 * the disk cache.
 */
package jp.ne.calmebex.twipple.setting;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ne.calmebex.twipple.R;
import jp.ne.calmebex.twipple.billing.BillingPurchaseObserver;
import jp.ne.calmebex.twipple.billing.BillingService;
import jp.ne.calmebex.twipple.billing.ResponseHandler;
import jp.ne.calmebex.twipple.common.TwippleUtils;
import jp.ne.calmebex.twipple.design.Design;
import jp.ne.calmebex.twipple.design.SimpleColorDesign;
import jp.ne.calmebex.twipple.design.SubCategory;
import jp.ne.calmebex.twipple.util.LinkMaker;

/**
 * デザイン、カテゴリテーブル表示用Activity
 *
 */
public class DesignSelectTableActivity extends Activity {

    // *****************************
    //      Constants
    // *****************************
    /** デザイン横幅初期値(pixel) density=1の場合 */
    private static final int DEFAULT_DESIGN_WIDTH = 80;

    // *****************************
    //      Fields
    // *****************************
    /** デザイン画像１つの横幅(pixel) */
    private int designWidth = 0;
    /** 表示用言語 */
    private String language = null;
    /** 既に選択済みのデザインID (チェック表示用) */
    private String selectedDesignID = null;
    /** 画面タイトル */
    private String title = null;

    /** サムネイルURLをキーにImageViewを保持するMap */
    private Map<String, ImageView> viewMap = new HashMap<String, ImageView>();

    /** カテゴリ課金用のプロダクトID */
    private String categoryProductId = "";

    /** カテゴリ有料/無料 */
    private SubCategory.CategoryPayType categoryPayType = SubCategory.CategoryPayType.FREE;

    /** カテゴリ課金時の価格表示用 */
    String categoryPrice = "";
    /** 全デザインが有料か */
    private boolean isAllDesignPay = true;

    /** カテゴリデータインスタンス */
    private SubCategory subCategory = null;

    /** 課金サーバ接続モジュール */
    private BillingService mBillingService;
    /** 課金管理用モジュール */
    private BillingPurchaseObserver mPurchaseObserver;
    /**
     * Created in onCreate, which runs on the main thread, so it is bound to that thread's looper
     * before being handed to the purchase observer.
     */
    private Handler mHandler;

    /***
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getSimpleName(), "onCreate");

        // language
        language = getResources().getConfiguration().locale.getLanguage();

        // getExtras() must be non-null, so the caller always has to supply a bundle; simpleList
        // may still be null, which setTableRow checks for.
        ArrayList<SimpleColorDesign> simpleList
            = (ArrayList<SimpleColorDesign>) getIntent()
                .getExtras().getSerializable("SimpleDesignList");
        ArrayList<Design> list
            = (ArrayList<Design>) getIntent()
                .getExtras().getSerializable("DesignList");
        selectedDesignID
            = (String) getIntent()
                .getExtras().getSerializable("SelectedDesignID");
        // A SubCategory under this key switches the screen into category mode: its design list,
        // pay type, localized name, price and product ID replace the defaults.
        subCategory
            = (SubCategory) getIntent()
                .getExtras().getSerializable("SelectedCategoryName");

        // Default title, used when no subcategory was passed, i.e. for the simple-colour screen.
        title = getString(R.string.design_simple_color);

        if(subCategory != null) {
            list = (ArrayList<Design>)subCategory.getDesignList();
            categoryPayType = subCategory.getPayType();

            String language = getResources().getConfiguration().locale.getLanguage();
            title = subCategory.getCategoryName(language);
            categoryPrice = subCategory.getPaidPrice(language);
            categoryProductId = subCategory.getCategoryPayID();
        }
        setTitle(title);

        setContentView(R.layout.design_table);

        // get DesignWidth
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Scales the 80-pixel base width by scaledDensity; e.g. a scaledDensity of 1.5 gives
        // round(120.0) = 120 px, which setTableRow uses to decide how many cells fit in a row.
        designWidth = Math.round(metrics.scaledDensity * DEFAULT_DESIGN_WIDTH);

        TableLayout tl;
        if(subCategory != null) {
            list = (ArrayList<Design>)subCategory.getDesignList();
            categoryPayType = subCategory.getPayType();
        }

        // Collects the thumbnail URLs for the download task and clears isAllDesignPay as soon as
        // any design is free; e.g. designs [PAY, FREE, PAY] leave it false.
        List<String> list_url = new ArrayList<String>();
        for (Design currentDesign : list) {
            list_url.add(currentDesign.getDesignThumnnailImage());
            if (currentDesign.getPayType() == Design.PayType.FREE) {
                isAllDesignPay = false;
            }
        }

        SharedPreferences sp = getSharedPreferences("design", MODE_PRIVATE);

        // When the category package is already recorded as bought and every design is paid, each
        // design's own product key is marked true as well, so per-design checks below treat them
        // as owned.
        if (sp.getBoolean(categoryProductId, false)) {
            SharedPreferences.Editor prefsPrivateEditor = sp.edit();

            if (isAllDesignPay && subCategory.getCategoryPayID().equals(categoryProductId)) {
                for (Design design : subCategory.getDesignList()) {
                    prefsPrivateEditor.putBoolean(design.getDesignPayID(), true);
                }
            }
            prefsPrivateEditor.commit();
        }

        tl = (TableLayout)findViewById(R.id.design_table);

        // Simple colours are placed first, then designs, packed into rows that fit the screen
        // width.
        List<TableRow> tableRowList = setTableRow(simpleList ,list);
        for(TableRow row : tableRowList) {
            tl.addView(row);
        }

        // Decides whether the package button is active. In an all-paid category it is true while
        // any design key is still unset. In a mixed category it is true until the category key
        // itself is set. A free category leaves it false.
        boolean buyable = false;
        if (categoryPayType == SubCategory.CategoryPayType.PAY) {
            if (isAllDesignPay) {
                for (Design design : list) {
                    if (!sp.getBoolean(design.getDesignPayID(), false)) {
                        buyable = true;
                        break;
                    }
                }
            } else {
                if (!sp.getBoolean(categoryProductId, false)) {
                    buyable = true;
                }
            }
        }

        // 注記を設定
        if(subCategory != null) {
            final TextView notesView = (TextView)findViewById(R.id.design_table_notes);
            notesView.setText(subCategory.getNotes(language));
            // Adds 20 units of top padding, converted to pixels by TwippleUtils.convertPixel, to
            // separate the notes from the grid.
            notesView.setPadding(0, (int)TwippleUtils.convertPixel(this, 20 ), 0, 0);
        }

        makeSetButton(categoryProductId, categoryPayType, categoryPrice, buyable);

        Log.d("DesignSelectTableActivity", "GetThumbnailTask execute");
        final GetThumbnailTask getThumbnailTask = new GetThumbnailTask(this, list_url, tl);
        // From API 11 plain execute() runs tasks one at a time, so executeOnExecutor with the
        // thread pool lets the thumbnail download run alongside the selection tasks started by
        // clicks.
        if (Build.VERSION.SDK_INT >= 11) {
            getThumbnailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            getThumbnailTask.execute();
        }

        mHandler = new Handler();
        // The observer is given this activity so a finished purchase can be reported back to it;
        // registering it with ResponseHandler routes billing responses to it.
        mPurchaseObserver = new BillingPurchaseObserver(this, mHandler);
        mPurchaseObserver.setDesignSelectTableActivity(this);
        mBillingService = new BillingService();
        // The service needs its context before any click handler calls checkBillingSupported or
        // requestPurchase.
        mBillingService.setContext(this);
        ResponseHandler.register(mPurchaseObserver);

    }

    /***
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Registers again on every start to pair with the unregister in onStop, so responses reach
        // the observer while the activity is visible.
        ResponseHandler.register(mPurchaseObserver);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mPurchaseObserver);
    }

    /***
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds billing and detaches the observer before walking the content view to drop image
        // bitmaps.
        mBillingService.unbind();
        ResponseHandler.unregister(mPurchaseObserver);

        // Child 0 of the content frame is the root inflated from design_table by setContentView.
        destroyView(this, ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
    }

    /***
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Packs cells into rows greedily. Each cell adds designWidth to row_wid, and once the sum
     * exceeds the display width the current row is closed and row_wid restarts at one width. E.g.
     * width 120 on a 480 px display: cells 1 to 4 reach 480 and stay, while cell 5 gives 600 > 480
     * and opens row two. Simple colours and designs share one running row. The last row is always
     * appended, even when both lists are empty and it holds no cells.
     */
    private List<TableRow> setTableRow(ArrayList<SimpleColorDesign> simpleList,
                                 ArrayList<Design> desilst) {
        List<TableRow> tableRowList = new ArrayList<TableRow>();
        View view = null;

        TableRow tr = new TableRow(this);
        int row_wid = 0;
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        // Raw pixel width of the default display, the same unit as designWidth.
        int dwid = disp.getWidth();

        if (simpleList != null && simpleList.size() > 0) {
            for (SimpleColorDesign design : simpleList) {
                view = makeSimpleColorView(design);
                row_wid += designWidth;
                if (row_wid > dwid) {
                    tableRowList.add(tr);
                    tr = new TableRow(this);
                    row_wid = designWidth;
                }
                tr.addView(view);
            }
        }

        if (desilst != null && desilst.size() > 0) {
            for (Design design : desilst) {
                view = makeView(design);
                row_wid += designWidth;
                if (row_wid > dwid) {
                    tableRowList.add(tr);
                    tr = new TableRow(this);
                    row_wid = designWidth;
                }
                tr.addView(view);
            }
        }

        tableRowList.add(tr);
        return tableRowList;
    }




    /**
     * シンプルカラー用のTableLayoutのViewを作成
     * @param design
     *             デザインオブジェクト
     * @return 作成したView
     */
    private View makeSimpleColorView(final SimpleColorDesign design) {
        Log.d(getClass().getSimpleName(), "makeSimpleColorView");
        final View view = getLayoutInflater().inflate(R.layout.design_table_row, null);
        final ImageView image = (ImageView)view.findViewById(R.id.design_table_image);

        // Simple colours use a bundled drawable, so they are not put in viewMap and
        // invalidateViews never replaces them.
        image.setImageResource(design.getDesignThumnnailImageID());

        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(getClass().getSimpleName(), "onClick");

                Log.d("DesignSelectTableActivity", "DesignSelectExecutor execute");
                // A simple colour is applied with no payment check; the executor uses the thread
                // pool from API 11, the same way the thumbnail task does.
                if (Build.VERSION.SDK_INT >= 11) {
                    new DesignSelectExecutor(DesignSelectTableActivity.this, design,
                            DesignSelectExecutor.DesignDataType.SIMPLE)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    new DesignSelectExecutor(DesignSelectTableActivity.this, design,
                            DesignSelectExecutor.DesignDataType.SIMPLE)
                            .execute();
                }
            }});

        final ImageView checkIcon = (ImageView)view.findViewById(R.id.design_table_icon);
        // The design ID is compared against selectedDesignID, so a null selection just means no
        // cell gets the check mark.
        if (design.getDesignID().equals(selectedDesignID)) {
            checkIcon.setImageResource(R.drawable.checkmark);
        }

        Button priceBtn = (Button)view.findViewById(R.id.design_table_price_button);
        // INVISIBLE keeps the space of the price, sample and site buttons, so simple-colour cells
        // keep the same layout as design cells.
        priceBtn.setVisibility(View.INVISIBLE);
        Button sampleBtn = (Button)view.findViewById(R.id.design_table_sample_button);
        sampleBtn.setVisibility(View.INVISIBLE);
        Button siteBtn = (Button)view.findViewById(R.id.design_table_official_site_button);
        siteBtn.setVisibility(View.INVISIBLE);

        return view;
    }


    /**
     * Viewを作成
     * @param design
     *             デザインオブジェクト
     * @return 作成したView
     */
    private View makeView(final Design design) {
        final View view = getLayoutInflater().inflate(R.layout.design_table_row, null);
        final ImageView image = (ImageView)view.findViewById(R.id.design_table_image);
        // サムネイルURLをキーにImageViewを保存
        viewMap.put(design.getDesignThumnnailImage(), image);

        // 端末に保存された情報から課金しているかのフラグをセット
        SharedPreferences sp
            = getSharedPreferences("design", MODE_PRIVATE);
        // Both ownership flags are read once, when the cell is built; the click handler and icons
        // use these snapshots, which is why completePurchase restarts the activity after writing
        // new flags.
        final boolean categoryBought = sp.getBoolean(categoryProductId, false);
        final String productId = design.getDesignPayID();
        final boolean designBought = sp.getBoolean(productId, false);

        image.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(getClass().getSimpleName(), "onClick");

                // In an unbought paid category that mixes free and paid designs, a tap does
                // nothing and the package button is the way to buy. Otherwise a free or owned
                // design is applied, and an unowned paid one starts a purchase of its own product
                // ID.
                if (categoryPayType == SubCategory.CategoryPayType.FREE || categoryBought
                        || isAllDesignPay) {
                    if (design.getPayType() == Design.PayType.FREE
                            || designBought) {
                        Log.d("DesignSelectTableActivity", "DesignSelectExecutor execute");
                        if (Build.VERSION.SDK_INT >= 11) {
                            new DesignSelectExecutor(DesignSelectTableActivity.this, design,
                                    DesignSelectExecutor.DesignDataType.OTHER)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            new DesignSelectExecutor(DesignSelectTableActivity.this, design,
                                    DesignSelectExecutor.DesignDataType.OTHER)
                                    .execute();
                        }
                    } else {
                        // If billing is unsupported, a short toast is shown and no request is
                        // sent.
                        if (!mBillingService.checkBillingSupported()) {
                            Toast.makeText(DesignSelectTableActivity.this,
                                    getResources().getString(R.string.cannot_connect_market_message),
                                    Toast.LENGTH_SHORT).show();
                        } else  {
                            try {
                                // A false return shows a failure toast; a NullPointerException
                                // thrown by the request is turned into an error dialog.
                                boolean ret = mBillingService.requestPurchase(productId, "");
                                if (!ret) {
                                    Toast.makeText(DesignSelectTableActivity.this,
                                            getResources().getString(R.string.design_get_purchase_failure),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (NullPointerException e) {
                                DesignSelectUtil.displayDialog(DesignSelectTableActivity.this,
                                        getString(R.string.design_purchase_request_error_message));
                            }
                        }
                    }
                }
            }});

        // -----------------------------------------------------
        // チェックマーク・カート表示
        // -----------------------------------------------------
        final ImageView checkIcon = (ImageView)view.findViewById(R.id.design_table_icon);
        // The check mark takes priority over the cart. The cart appears on a paid design not yet
        // owned, or on any cell of an unbought paid category that mixes free and paid designs.
        if (design.getDesignID().equals(selectedDesignID)) {
            checkIcon.setImageResource(R.drawable.checkmark);
        } else if ((design.getPayType().equals(Design.PayType.PAY) && (!designBought))
                || ((categoryPayType == SubCategory.CategoryPayType.PAY) && (!categoryBought) && (!isAllDesignPay))) {
            checkIcon.setImageResource(R.drawable.cart);
        }

        // -----------------------------------------------------
        // Priceボタン
        // -----------------------------------------------------
        Button priceBtn = (Button)view.findViewById(R.id.design_table_price_button);
        // A paid design shows either the purchased label or its localized price and keeps the
        // button visible; a free design hides the button.
        if (design.getPayType().equals(Design.PayType.PAY)) {
            if (designBought) {
                priceBtn.setText(getResources().getString(R.string.design_purchased_button));
            } else {
                priceBtn.setText(design.getPaidPrice(language));
            }
        } else {
            priceBtn.setVisibility(View.INVISIBLE);
        }

        Button siteBtn = (Button)view.findViewById(R.id.design_table_official_site_button);
        // The site button only appears when a non-empty URL exists.
        if (design.getDesignDisplayURL() == null || design.getDesignDisplayURL().equals("")) {
            siteBtn.setVisibility(View.INVISIBLE);
        } else {
            siteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LinkMaker.setActionViewForAu(DesignSelectTableActivity.this, design.getDesignDisplayURL());
                }
            });
        }

        Button sampleBtn = (Button)view.findViewById(R.id.design_table_sample_button);
        // Same rule for the sample button, but the sample URL is looked up per display language.
        if (design.getDesignSampleURL(language) == null || design.getDesignSampleURL(language).equals("")) {
            sampleBtn.setVisibility(View.INVISIBLE);
        } else {
            sampleBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    LinkMaker.setActionViewForAu(DesignSelectTableActivity.this,
                            design.getDesignSampleURL(language));
                }
            });
        }

        return view;
    }


    /**
     * キャッシュからサムネイル画像を読み込み、各ImageViewに再設定する
     */
    public void invalidateViews() {
        // Looks every thumbnail URL up again in the cache; a missing file yields null, which
        // clears that ImageView.
        for (String key : viewMap.keySet()) {
            ImageView imageView = viewMap.get(key);
            imageView.setImageBitmap(DesignSelectUtil.getThumbnailImageFromCache(getApplicationContext(), key));
        }
    }

    /**
     * セットボタンを構築
     * @param productId カテゴリのプロダクトID
     * @param payType カテゴリ有料/無料
     * @param price 表示価格
     * @param buyable 購入可能か
     */
    private void makeSetButton(final String productId, final SubCategory.CategoryPayType payType,
            String price, boolean buyable) {

        // セットボタン
        final Button setBtn = (Button)findViewById(R.id.design_set_button);
        final TextView infoMessage = (TextView)findViewById(R.id.design_information_message);

        // The info message wording depends on whether TwippleUtils.isPro reports a pro user.
        if (TwippleUtils.isPro(this)) {
            infoMessage.setText(R.string.design_information_message_pro);
        } else {
            infoMessage.setText(R.string.design_information_message);
        }

        // A free category hides both the button and the message with GONE, removing their space. A
        // paid category always shows the button: it is active with a "buy package (price)" label
        // while buyable, and disabled otherwise. E.g. price "200" gives the button string followed
        // by "(200)".
        if (payType.equals(SubCategory.CategoryPayType.FREE)) {
            setBtn.setVisibility(View.GONE);
            infoMessage.setVisibility(View.GONE);
        } else {
            if (buyable) {
                StringBuffer labelBuf = new StringBuffer();
                labelBuf.append(getString(R.string.design_buy_package_button));
                labelBuf.append("(");
                labelBuf.append(price);
                labelBuf.append(")");
                setBtn.setText(labelBuf.toString());
                setBtn.setVisibility(View.VISIBLE);

                setBtn.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (!mBillingService.checkBillingSupported()) {
                            Toast.makeText(DesignSelectTableActivity.this,
                                    getResources().getString(R.string.cannot_connect_market_message),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            try {
                                // Requests the category product ID passed in, not a single
                                // design's ID.
                                boolean ret = mBillingService.requestPurchase(productId, "");
                                if (!ret) {
                                    Toast.makeText(DesignSelectTableActivity.this,
                                            getResources().getString(R.string.design_get_purchase_failure),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (NullPointerException e) {
                                DesignSelectUtil.displayDialog(DesignSelectTableActivity.this,
                                        getString(R.string.design_purchase_request_error_message));
                            }
                        }
                    }
                });
            } else {
                setBtn.setEnabled(false);
                setBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * View をすべて破棄して、メモリ解放。
     * Activityの所持しているViewを引数として使用し、関連するViewをすべて解放する。
     * @param parent 対象Activity
     * @param view 解放するView
     */
    public static void destroyView(Activity parent, View view) {
        // Walks the tree depth-first, handling children before the view itself. ImageViews lose
        // their bitmap and background so those drawables can be freed. A null parent or view ends
        // the walk at that point.
        if(parent == null || view == null){
            return;
        }

        if(view instanceof ViewGroup){
            final ViewGroup vg = (ViewGroup)view;

            for(int i = 0; i < vg.getChildCount(); i++){
                final View v = vg.getChildAt(i);
                destroyView(parent, v);
            }
        }

        if(view instanceof ImageView){
            ((ImageView)view).setImageBitmap(null);
            ((ImageView)view).setBackgroundDrawable(null);
        }
    }

    /**
     * 購入完了時に購入情報を保存し、画面を再表示する
     * @param productId 購入したプロダクトID
     */
    public void completePurchase(final String productId) {
        // Only a product not already recorded is written, so a repeated notification for an owned
        // ID changes nothing and does not restart the screen.
        SharedPreferences sp = getSharedPreferences("design", MODE_PRIVATE);

        // 購入済みのものは、再度SharedPreferencesに格納しない
        if (!sp.getBoolean(productId, false)) {
            // 購入した項目を SharedPreferencesに格納
            SharedPreferences.Editor prefsPrivateEditor = sp.edit();
            prefsPrivateEditor.putBoolean(productId, true);

            // Buying the package of an all-paid category also marks each of its designs as owned,
            // the same rule onCreate applies.
            if (isAllDesignPay && subCategory.getCategoryPayID().equals(productId)) {
                for (Design design : subCategory.getDesignList()) {
                    prefsPrivateEditor.putBoolean(design.getDesignPayID(), true);
                }
            }
            prefsPrivateEditor.commit();

            // finish followed by startActivity with the same intent rebuilds every cell from the
            // new flags; the no-animation transition hides the restart.
            finish();
            startActivity(getIntent());
            overridePendingTransition(R.anim.activity_no_animation, R.anim.activity_no_animation);
        }
    }
}

/*
 * Builds one horizontal basket row from a BasketItem: quantity, product label, product image and a
 * PriceViewer holding base and discounted prices. Every constructor ends in init, which inflates
 * basket_list_element into this layout, binds the four child views and fills them. The image URL
 * is the production server prefix plus the product's image path, but only when that path is
 * non-empty and DataManager reports production; otherwise the constructor passes a fallback
 * string. copy pushes this row's display state onto the same-id children of another inflated row.
 */
package com.evvorix.mobile.autoescaneo.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.DataManager;
import com.evvorix.mobile.autoescaneo.data.atomic.BasketItem;

public class BasketListElement extends LinearLayoutOverlayed {

    /**
     * Child views bound by init right after inflation; they stay null until a constructor has run
     * init.
     */
    private PriceViewer                             priceViewer = null;
    private TextViewCustomFont                      number      = null;
    private TextViewCustomFont                      name        = null;
    private ImageUrlCacheViewForceResize            productImg  = null;
    /**
     * Set only by the BasketItem-only constructor, so getBasketItem returns null for rows built by
     * any other constructor.
     */
    private BasketItem                              basketItem  = null;

    /**
     * Fills the row with fixed sample values (quantity 1, price 314, no promotion, empty image
     * URL) so it renders without a BasketItem; the XML constructor below does the same.
     */
    public BasketListElement(Context context) {
        super(context);
        init(context, "My test product",1, 314, PriceViewer.NO_PROMOTION, "");

    }

    public BasketListElement(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, "My test product",1, 314, PriceViewer.NO_PROMOTION, "");
    }

    /**
     * Uses the image path only when it is non-null, not empty and the app runs against production;
     * otherwise it joins the production server string with the web-service string. This
     * constructor does not store basketItem.
     */
    public BasketListElement(Context context, AttributeSet attrs,
                             BasketItem basketItem) {
        super(context);
        if (basketItem.getProduct().getImageUrl() != null
                && !basketItem.getProduct().getImageUrl().equalsIgnoreCase("")
                && DataManager.getInstance().isProd()) {
            init(context, basketItem.getProduct().getLabel(),
                    basketItem.getQuantity(), basketItem.getPrice(),
                    basketItem.getDiscountedPrice(),
                    context.getString(R.string.CONF_url_server_prod)
                            + basketItem.getProduct().getImageUrl());
        } else {
            init(context, basketItem.getProduct().getLabel(),
                    basketItem.getQuantity(), basketItem.getPrice(),
                    basketItem.getDiscountedPrice(),
                    context.getString(R.string.CONF_url_server_prod)
                            + context.getString(R.string.CONF_url_ws_prod));
        }

    }

    /**
     * Stores the item first so getBasketItem can return it. For example, an image path
     * "/img/42.png" in production gives the server prefix followed by "/img/42.png", while an
     * empty path or a non-production build gives an empty image URL.
     */
    public BasketListElement(Context context, BasketItem basketItem) {
        super(context);
        this.basketItem = basketItem;
        if (basketItem.getProduct().getImageUrl() != null
                && !basketItem.getProduct().getImageUrl().equalsIgnoreCase("")
                && DataManager.getInstance().isProd()) {
            String url = context.getString(R.string.CONF_url_server_prod) + basketItem.getProduct().getImageUrl();
            init(context, basketItem.getProduct().getLabel(),
                    basketItem.getQuantity(), basketItem.getPrice(),
                    basketItem.getDiscountedPrice(), url);
        } else {
            init(context, basketItem.getProduct().getLabel(),
                    basketItem.getQuantity(), basketItem.getPrice(),
                    basketItem.getDiscountedPrice(),"");
        }

    }


    /**
     * v must contain the same child ids, since each target is found with findViewById. The image
     * target is also cast directly and set to CENTER_CROP, so a missing or differently typed image
     * view there fails.
     */
    public void copy(View v) {
        this.getNumber().copy(v.findViewById(R.id.tvc_number));
        this.getName().copy(v.findViewById(R.id.tvc_product_name));
        this.getProductImg().copy(v.findViewById(R.id.iucv_product_img));
        this.getPriceViewer().copy(v.findViewById(R.id.pv_price));
        this.productImg.copy(v.findViewById(R.id.iucv_product_img));
        ((ImageUrlCacheViewForceResize) v.findViewById(R.id.iucv_product_img)).setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * Meant to run once per instance: it inflates the row layout as children of this view, and
     * every findViewById lookup after it depends on that inflation.
     */
    private void init(Context context, String name, int quantity, int price,
                      int discountedPrice, String imgUrl) {

        this.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayoutParams(param);
        View.inflate(context, R.layout.basket_list_element, this);

        priceViewer = (PriceViewer) this.findViewById(R.id.pv_price);
        number = (TextViewCustomFont) this.findViewById(R.id.tvc_number);
        this.name = (TextViewCustomFont) this.findViewById(R.id.tvc_product_name);
        productImg = (ImageUrlCacheViewForceResize) this.findViewById(R.id.iucv_product_img);
        productImg.setUrl(imgUrl);
        // Concatenating with "" turns the int quantity into display text.
        this.number.setText(quantity + "");
        number.setTypeFace(context, ButtonOverlayed.HELVETICA_NEUE_REGULAR);
        number.setTextColor(Color.BLACK);
        this.name.setText(name);
        this.name.setTypeFace(context, ButtonOverlayed.HELVETICA_NEUE_REGULAR);

        // COMPLEX_UNIT_PX gives raw pixels, so this 12 px text does not scale with screen density
        // or the user's font size.
        number.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0F);
        this.name.setTextColor(Color.BLACK);
        this.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0F);
        priceViewer.setPricesValues(price, discountedPrice);

    }

    public synchronized BasketItem getBasketItem() {
        return basketItem;
    }

    public double getTotalPrice() {
        return (priceViewer.getBaseUnityPrice());
    }

    public synchronized PriceViewer getPriceViewer() {
        return priceViewer;
    }

    public synchronized TextViewCustomFont getNumber() {
        return number;
    }

    public synchronized TextViewCustomFont getName() {
        return name;
    }

    public synchronized ImageUrlCacheViewForceResize getProductImg() {
        return productImg;
    }
}

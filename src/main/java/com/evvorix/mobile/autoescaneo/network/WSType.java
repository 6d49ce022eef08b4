/*
 * Names each web-service operation by its relative path, which NetworkManager appends to the
 * server and service base URL, and stores a boolean flag with it. The public static instances form
 * the catalogue of operations. WSMessage compares them by reference, so a separately built WSType
 * with the same path does not count as CANCEL_CURRENT_TRIP or END_OF_TRIP.
 */
package com.evvorix.mobile.autoescaneo.network;

public class WSType {
    /**
     * Path suffix sent as written, for example "trip/StartTrip" appended directly after the base
     * URL for every request method; GET adds any query string after it.
     */
    private String Nom;
    /**
     * Stored per type and changed only through setHasOfList; none of NetworkManager's URL or body
     * building reads it.
     */
    private boolean isHasOfList;


    /**
     * These fields are public static but not final. Reassigning one, or calling a setter on it,
     * changes it for every message that refers to it. Paths start with both "parameter/" and
     * "parameters/", and each is sent exactly as written.
     */
    public static WSType ADD_PRODUCT = new WSType("trip/AddProduct",true);
    public static WSType ADD_PRODUCT_BY_QUANTITY = new WSType("trip/AddProductByQuantity",true);
    public static WSType CANCEL_CURRENT_TRIP = new WSType("trip/CancelCurrentTrip",true);
    public static WSType DELETE_PRODUCT = new WSType("trip/DeleteProduct",true);
    public static WSType END_OF_TRIP = new WSType("trip/EndOfTrip",true);
    public static WSType GET_DEPARTMENTS_LIST = new WSType("parameter/GetDepartmentsList",false);
    public static WSType GET_HISTORIC_ITEM = new WSType("shopper/GetHistoricItem",true);
    public static WSType GET_LIST_OF_HISTORICS = new WSType("shopper/GetListOfHistorics",true);
    public static WSType GET_MSHOP_PARAMETER = new WSType("parameters/GetMshopParameters",true);
    public static WSType GET_MSHOP_PLATFORM_PARAMETER = new WSType("parameters/GetMshopPlatformParameters",true);
    public static WSType GET_MSHOP_STORE_PARAMETER = new WSType("parameters/GetMshopStoreParameters",true);
    public static WSType GET_NEEDUNIT_LIST = new WSType("parameter/GetNeedsUnitList",false);
    public static WSType GET_PRODUCT_INFO =  new WSType("shopper/GetProductInfo",false);
    public static WSType GET_PROMOTION_AT_END_OF_TRIP = new WSType("shopper/GetPromotionsAtEndOfTrip",true);
    public static WSType GET_PROMOTION_OF_THE_DAY = new WSType("shopper/GetPromotionsOfTheDay",true);
    public static WSType GET_RECEIVED_SHOPPING_LIST  = new WSType("shopper/GetReceivedShoppingList",true);
    public static WSType GET_SHOPPER_BASKET = new WSType("trip/GetShopperBasket",true);
    public static WSType GET_SHOPPER_STATE = new WSType("shopper/GetShopperState",false);
    public static WSType GET_SHOPPING_LIST_ITEM = new WSType("shopper/GetShoppingListItem",false);
    public static WSType GET_SHOPPING_LISTS = new WSType("shopper/GetListOfShoppingList",true);
    public static WSType GET_MSHOP_SETTINGS  = new WSType("parameter/GetMshopSettings",false);
    public static WSType GET_STORE_LIST = new WSType("shopper/GetStoreList",true);
    public static WSType GET_TRIP_STATE = new WSType("shopper/GetTripState",true);
    public static WSType NOTIFY_ACTIVATION = new WSType("registration/NotifyActivation",true);
    public static WSType REGISTER_SHOPPER = new WSType("registration/RegisterShopper",true);
    public static WSType CANCEL_SHOPPER = new WSType("registration/CancelShopper",true);
    public static WSType CONNECT_SHOPPER = new WSType("registration/ConnectShopper",true);
    public static WSType RESET_SHOPPER_CREDENTIALS = new WSType("registration/ResetShopperCredentials",true);
    public static WSType UPDATE_SHOPPER  = new WSType("registration/UpdateShopperInfos",true);
    public static WSType SEND_NEW_ACTIVATION_LINK = new WSType("registration/SendNewActivationLink",true);

    public static WSType REQUIRES_ASSISTANCE = new WSType("trip/RequiresAssistance",true);

    public static WSType SET_PRODUCT_QUANTITY = new WSType("trip/SetProductQuantity",true);
    public static WSType START_TRIP = new WSType("trip/StartTrip",true);
    public static WSType SUBSTRACT_PRODUCT = new WSType("trip/SubstractProduct",true);
    public static WSType TAP_PROMOTION = new WSType("shopper/tapPromotion",true);
    public static WSType UPDATE_SHOPPING_LIST = new WSType("shopper/UpdateShoppingList",false);

    /**
     * Public, so callers can build types outside this catalogue; such instances are sent normally
     * but never trigger WSMessage's trip-reset branch.
     */
    public WSType(String nom,boolean isHasOfList) {
        this.Nom = nom;
        this.isHasOfList = isHasOfList;
    }

    public String getNom() {
        return Nom;
    }

    public boolean isHasOfList() {
        return isHasOfList;
    }

    public void setHasOfList(boolean isHasOfList) {
        this.isHasOfList = isHasOfList;
    }

    /**
     * Changes the URL of every later request made with this instance, including the shared static
     * ones.
     */
    public void setNom(String nom) {
        Nom = nom;
    }

}

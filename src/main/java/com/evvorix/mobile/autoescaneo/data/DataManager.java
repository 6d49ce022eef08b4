/*
 * Keeps the app's shared state in one lazily created instance: the stored shopping lists and their
 * items, the trip list being shopped, the basket, the current store, promotions, departments, need
 * units and user settings. It turns web-service JSON responses into model objects, either
 * generically by top-level key or by the web-service name. State is saved to one SharedPreferences
 * file as plain values plus Base64 text of Java-serialized objects, in three groups: saveConf,
 * saveLists and saveSingleton, the last only when a setter has marked it dirty. The trip list
 * holds the same item objects as the stored list it was chosen from, so checking an item while
 * shopping also changes the stored list.
 */
package com.evvorix.mobile.autoescaneo.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateFormat;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.evvorix.mobile.autoescaneo.R;
import com.evvorix.mobile.autoescaneo.data.atomic.Basket;
import com.evvorix.mobile.autoescaneo.data.atomic.BasketItem;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopHistoricListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingList;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopShoppingListItem;
import com.evvorix.mobile.autoescaneo.data.atomic.MshopStore;
import com.evvorix.mobile.autoescaneo.data.atomic.NeedUnit;
import com.evvorix.mobile.autoescaneo.data.atomic.Offer;
import com.evvorix.mobile.autoescaneo.data.atomic.ProductItem;
import com.evvorix.mobile.autoescaneo.data.atomic.Promotion;
import com.evvorix.mobile.autoescaneo.data.atomic.Shopper;
import com.evvorix.mobile.autoescaneo.data.atomic.Status;
import com.evvorix.mobile.autoescaneo.data.atomic.WSError;
import com.evvorix.mobile.autoescaneo.network.WSMessage;
import com.evvorix.mobile.autoescaneo.network.WSType;
import com.evvorix.mobile.autoescaneo.utils.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class DataManager {
	
	// <editor-fold defaultstate="collapsed" desc="Parsing Param">
	public static String PARAM_STORES = "stores";
	/**
	 * JSON keys read from web-service responses; ParseResponse compares them to response keys
	 * without regard to case. They are public and not final, so assigning one changes what parsing
	 * looks for.
	 */
	public static String PARAM_ERRORS = "errors";
	public static String PARAM_SHOPPING_LISTS = "shoppingList";
	public static String PARAM_BASKET = "basket";
	public static String PARAM_PROMOTIONS = "promotions";
	public static String PARAM_HISTORICS = "historics";
	public static String PARAM_STORE = "store";
	public static String PARAM_STATUT = "status";
	public static String PARAM_OFFER = "offer";
	public static String PARAM_SHOPPER_INFOS = "shopper_infos";
	public static String PARAM_EXECUTE_TIME = "executeTime";
	public static String PARAM_SHOPPER = "shopper";
	public static String PARAM_ITEMS = "items";
	public static String PARAM_SHOPPER_CTX = "shopperCtx";
	public static String PARAM_PRODUCT = "product";
	public static String PARAM_ADD_ALLOWED = "addAllowed";
	public static String PARAM_DESCRIPTION_HTML = "descriptionHtml";
	public static String PARAM_MSHOP_SHOPPING_LIST = "mshopsoppinglist";
	public static String PARAM_MSHOP_SHOPPING_LIST_VERSION = "version";
	public static String PARAM_MSHOP_SHOPPING_LIST_CODE = "code";
	public static String PARAM_DEPARTMENT_LIST = "departments";
	public static String PARAM_NEEDUNIT_LIST = "needsUnits";
	public static String PARAM_LABEL = "label";
	public static String PARAM_UPDATE_REQUIRED = "updateRequired";
	public static String PARAM_LANG = "lang";
	public static String PARAM_MIN_BATTERY_LEVEL = "minBatteryLevelParameter";
	public static String PARAM_VERSION = "version";
	public static String PARAM_THUMBNAIL = "thumbnail";
	public static String PARAM_UNIT_PRICE = "unitPrice";
	public static String PARAM_IMG_URL = "imageUrl";
	public static String PARAM_ALLERGENS = "allergens";
	public static String PARAM_COMPOSITION = "composition";
	public static String PARAM_TRACEABILITY = "traceability";
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Config Param">
	public static String WS_PARAM_PLATFORM = "android";
	/**
	 * KEY_ values name entries in the KEY_MSHOP_DATA preferences file. Changing one of these
	 * strings makes values saved under the old name unreachable, and the load methods then fall
	 * back to their defaults.
	 */
	public static String WS_PARAM_VERSIONPARAM = "1.0";
	public static String KEY_MSHOP_DATA = "Mshop_data_persistence";
	public static String KEY_FIRST_LAUNCH = "is_first_launch";
	public static String KEY_MAIL_PARAM = "EMAIL";
	public static String KEY_LISTS_LIST = "shopping_lists_list";
	public static String KEY_LIST = "shopping_list";
	public static String KEY_LIST_TRIP = "list_trip";
	public static String KEY_DEPARTMENT = "departments";
	public static String KEY_NEEDUNIT = "needUnits";
	public static String KEY_CURRENT_STORE = "current_store";
	public static String KEY_PROMOTIONS = "promotions";
	public static String KEY_TO_DISPLAY_OFFER = "to_display_offer";
	public static String KEY_USER_MAIL = "user_mail";
	public static String KEY_SHOPPER_ID = "shopper_id";
	public static String KEY_OFFERS = "is_offers_enabled";
	public static String KEY_HISTORY = "history_lenght";
	public static String KEY_BATTERY_LEVEL = "battery_level";
	public static String CODE_DEPARTMENT_REMINDER = "000000";
	public static String KEY_CURRENT_SHOPPER = "currentShopper";
	public static String KEY_AUTO_LOG = "auto_log";
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Local Param">
	private Basket currentBasket = null;
	/**
	 * Saved and restored in the saveSingleton/loadSingleton group, so setCurrentStore marks that
	 * group dirty.
	 */
	private MshopStore currentStore = null;
	private String email = null;
	private boolean firstLaunch = true;
	/**
	 * Saved by saveConf; loadConf restores it with a default of 0.
	 */
	private int historyLenght = 0;
	/**
	 * Starts at 100 here, but loadConf uses 0 as the default when the key is absent, so an
	 * instance from getInstance(Context) on a first run reads 0.
	 */
	private int batteryLevel = 100;
	/**
	 * Set by loadConf from the CONF_production string resource; Boolean.valueOf gives true only
	 * for "true" in any letter case.
	 */
	private boolean isProd = false;
	private boolean mustNotifyBattery = true;
	private boolean mustRageQuit = false;
	/**
	 * Saved by saveConf; loadConf defaults it to true.
	 */
	private boolean offersEnabled = true;
	private ArrayList<Promotion> promotions = null;
	private String shopperID = null;
	private Shopper currentShopper = null;
	private Offer toBeDisplayedOffer = null;
	/**
	 * Dirty flag for the saveSingleton group (trip list code, offer, store, promotions).
	 * chooseTripList, setCurrentStore, setPromotions and setToBeDisplayedOffer set it;
	 * saveSingleton clears it. Other setters leave it alone.
	 */
	private boolean tobePersisted = false;
	private boolean autoLog = true;
	// </editor-fold>

	// <editor-fold defaultstate="collapsed" desc="Config int list list">
	private MshopShoppingList tripList = null;
	/**
	 * Items of the trip list; after chooseTripList these are the same objects as in shoppinglists
	 * under codeTripList. codeTripList is "" when no stored list is chosen.
	 */
	private ArrayList<MshopShoppingListItem> tripListItem = null;
	private String codeTripList = "";
	/**
	 * Both maps are keyed by list code: shoppingListsList holds each list's label and version,
	 * shoppinglists its items. addShoppingList, deleteList and synchroWithLists change both
	 * together.
	 */
	private HashMap<String, MshopShoppingList> shoppingListsList = new HashMap<String, MshopShoppingList>();
	private HashMap<String, ArrayList<MshopShoppingListItem>> shoppinglists = new HashMap<String, ArrayList<MshopShoppingListItem>>();
	// </editor-fold>

	private DepartmentSet departmentsSet; // persisted
	private NeedUnitSet needUnitSet; // persisted
	/**
	 * Barcode formats handed to the ZXing scanner.
	 */
	private Vector<BarcodeFormat> decodeFormats;

	private static DataManager instance = null;

	/**
	 * Creates the instance without loading anything. If this runs before getInstance(Context),
	 * saved state is never loaded, because the Context version then returns the existing instance.
	 */
	public static DataManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			instance = new DataManager();
			return instance;
		}
	}

	/**
	 * Loads persisted state only when this call creates the instance. The lists must be loaded
	 * before loadSingleton, because loadSingleton may call chooseTripList, whose trip items are
	 * then the very items of the list maps kept.
	 */
	public static DataManager getInstance(Context c) {
		if (instance != null) {
			return instance;
		} else {

			instance = new DataManager();
			instance.loadConf(c);
			instance.loadLists(c);
			instance.loadSingleton(c);

			return instance;
		}
	}

	/**
	 * Private, so instances come only from getInstance. Starts with empty promotions and sets, a
	 * "Temp" trip list with no items, and five retail 1D barcode formats (UPC-A, UPC-E, EAN-13,
	 * EAN-8, RSS-14), matching the vector's initial capacity.
	 */
	private DataManager() {
		promotions = new ArrayList<Promotion>();

		departmentsSet = new DepartmentSet();
		needUnitSet = new NeedUnitSet();

		resetTripList();



		decodeFormats = new Vector<BarcodeFormat>(5);

		decodeFormats.add(BarcodeFormat.UPC_A);
		decodeFormats.add(BarcodeFormat.UPC_E);
		decodeFormats.add(BarcodeFormat.EAN_13);
		decodeFormats.add(BarcodeFormat.EAN_8);
		decodeFormats.add(BarcodeFormat.RSS_14);
	}

	/**
	 * Registers the list under its code with an empty item list and saves both maps at once. If
	 * the code already exists, its metadata and items are replaced, so the old items are lost.
	 */
	public synchronized void addShoppingList(MshopShoppingList newList, Context context) {
		this.shoppingListsList.put(newList.getCode(), newList);
		this.shoppinglists.put(newList.getCode(), new ArrayList<MshopShoppingListItem>());

		saveLists(context);
	}

	/**
	 * Wraps each element of the response's "errors" array in a WSError. An empty array gives null,
	 * not an empty list: {"errors":[]} returns null, and one error object returns a list of one. A
	 * missing "errors" key, or text ParseJson cannot read, fails inside the try and is rethrown as
	 * a plain Exception carrying the same message.
	 */
	public ArrayList<WSError> checkError(String responseWS) throws Exception {
		ArrayList<WSError> errors = new ArrayList<WSError>();
		try {
			JSONObject jsonObject = ParseJson(responseWS);

			JSONArray errorArray = jsonObject.getJSONArray(PARAM_ERRORS);

			for (int i = 0; i < errorArray.length(); i++) {
				errors.add(new WSError(errorArray.getJSONObject(i)));
			}
		} catch (Exception e) {
			Log.d("JSON error", e.getMessage());
			throw new Exception(e.getMessage());
		}

		if (errors.isEmpty()) {
			errors = null;
		}

		return errors;
	}
	
	/**
	 * pos must be from 0 to size-1 of the current trip list. When the trip list came from a stored
	 * list, this also changes the stored item, though that is saved only by the next saveLists.
	 */
	public void checkTripListItem(int pos){
		tripListItem.get(pos).setChecked(true);
	}

	/**
	 * Checks every UNIT-type item whose need unit label equals needUnit's label, ignoring letter
	 * case, so several matching items are all checked. Items with no need unit are skipped.
	 * needUnit must not be null.
	 */
	public void checkTripListItem(NeedUnit needUnit) {

		for (MshopShoppingListItem item : this.tripListItem) {
			if (item.getNeedUnit() != null) {
				if (item.getItemType().getType().equalsIgnoreCase("UNIT")) {
					if (item.getNeedUnit().getLabel().equalsIgnoreCase(needUnit.getLabel())) {
						
						if(!item.isChecked()){
							item.setChecked(true);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Checks every BARCODE item whose code value matches the product's, then also the UNIT items
	 * for the product's need unit. Scanning one product can therefore tick both an exact barcode
	 * entry and a generic need entry. The product's need unit must not be null, because the
	 * NeedUnit overload reads its label.
	 */
	public void checkTripListItem(ProductItem product) {

		for (MshopShoppingListItem item : this.tripListItem) {
			if (item.getItemType().getType().equalsIgnoreCase("BARCODE")) {
				if (item.getBarcode().getCodeValue().equalsIgnoreCase(product.getCode().getCodeValue())) {
					if(!item.isChecked()){
						item.setChecked(true);
					}
				}
			}
		}

		this.checkTripListItem(product.getNeedUnit());
	}

	/**
	 * Makes the stored list with this code the trip list. The new ArrayList holds the same item
	 * objects, so checking a trip item also changes it in shoppinglists. Sets tobePersisted so the
	 * next saveSingleton writes the code. A code that is no longer a stored list, such as a saved
	 * trip list that synchronisation has deleted, leaves the trip list as it is.
	 */
	public void chooseTripList(String code) {
		if (shoppingListsList.get(code) == null) {
			return;
		}
		this.tripList = new MshopShoppingList(shoppingListsList.get(code).getLabel());
		this.tripList.setCode(shoppingListsList.get(code).getCode());

		this.tripListItem = new ArrayList<MshopShoppingListItem>(shoppinglists.get(code));

		this.codeTripList = code;
		this.tobePersisted = true;
	}

	/**
	 * Returns the items of the larger basket whose product label has no match in the smaller one.
	 * Example: current [milk, bread] and other [milk, bread, eggs] give sizes 2 < 3, so current is
	 * the reference, milk and bread are removed from the copy of other, and [eggs] is returned.
	 * With equal sizes, other is the reference. A null otherBasket gives an empty list;
	 * currentBasket must be set.
	 */
	public ArrayList<BasketItem> compareBaskets(Basket otherBasket) {
		ArrayList<BasketItem> diff = new ArrayList<BasketItem>();

		if (otherBasket != null) {
			// Copies are passed because getDiff removes from its second argument, and the baskets'
			// own lists must stay intact.
			ArrayList<BasketItem> otherBasketList = new ArrayList<BasketItem>(otherBasket.getBasketList());
			ArrayList<BasketItem> currentBasketList = new ArrayList<BasketItem>(currentBasket.getBasketList());

			if (currentBasket.getBasketList().size() < otherBasket.getBasketList().size()) {
				diff.addAll(getDiff(currentBasketList, otherBasketList));

			} else {
				diff.addAll(getDiff(otherBasketList, currentBasketList));
			}
		}


		return diff;
	}

	/**
	 * id must be the code of a stored list; the lookup runs before either removal. Nothing is
	 * saved here, so a saveLists call must follow for the deletion to persist.
	 */
	public synchronized void deleteList(String id) {
		shoppinglists.remove(shoppingListsList.get(id).getCode());
		shoppingListsList.remove(id);
	}

	/**
	 * Detaches the trip from any stored list: it gets an empty item list and today's date, in the
	 * device's short date format, as its label. tobePersisted is not set, so the saved trip code
	 * stays until another change triggers saveSingleton.
	 */
	public void eraseTripList(Context context) {
		this.codeTripList = "";

		Date date = new Date();
		this.tripList = new MshopShoppingList(DateFormat.getDateFormat(context).format(date));
		this.tripListItem = new ArrayList<MshopShoppingListItem>();
	}

	/**
	 * Replaces the basket with an empty one rather than null, so compareBaskets can read it
	 * afterwards.
	 */
	public void freeCurrentBasket() {
		currentBasket = new Basket();
	}

	public synchronized String getCodeTripList() {
		return codeTripList;
	}

	/**
	 * Looks up the department by the product's need unit department id; the product must have a
	 * need unit.
	 */
	public synchronized String getCorrespondingDepartment(ProductItem product) {
		return departmentsSet.get(product.getNeedUnit().getDepartment_id());
	}

	/**
	 * Null until setCurrentBasket or freeCurrentBasket runs; it is never saved.
	 */
	public synchronized Basket getCurrentBasket() {
		return currentBasket;
	}

	public synchronized MshopStore getCurrentStore() {
		return currentStore;
	}

	/**
	 * Returns the live vector, so changes made by the caller affect this instance.
	 */
	public synchronized Vector<BarcodeFormat> getDecodeFormats() {
		return decodeFormats;
	}

	public synchronized DepartmentSet getDepartmentsSet() {
		return departmentsSet;
	}

	/**
	 * For each reference item, finds the last item in otherBasket with the same product label,
	 * ignoring case, and removes one occurrence. This changes otherBasket and returns it. Example:
	 * reference [milk] and other [milk, milk] remove the item at index 1 and leave [milk], so
	 * duplicates are matched one for one.
	 */
	private ArrayList<BasketItem> getDiff(ArrayList<BasketItem> reference, ArrayList<BasketItem> otherBasket) {

		for (BasketItem item : reference) {
			int index = -1;

			for (BasketItem basketItem : otherBasket) {
				if (basketItem.getProduct().getLabel().equalsIgnoreCase(item.getProduct().getLabel())) {
					index = otherBasket.indexOf(basketItem);
				}
			}

			if(index!=-1){
				otherBasket.remove(index);
			}
		}

		return otherBasket;
	}

	public synchronized String getEmail() {
		return email;
	}

	public synchronized int getHistoryLenght() {
		return historyLenght;
	}

	public synchronized int getBatteryLevel() {
		return batteryLevel;
	}

	public synchronized NeedUnitSet getNeedUnitSet() {
		return needUnitSet;
	}

	/**
	 * Returns the live list. Changes made through it do not set tobePersisted; only setPromotions
	 * does.
	 */
	public synchronized ArrayList<Promotion> getPromotions() {
		return promotions;
	}

	public synchronized String getShopperID() {
		return shopperID;
	}

	public synchronized ArrayList<MshopShoppingListItem> getShoppingListItems(MshopShoppingList list) {
		return getShoppingListItems(list.getCode());
	}

	/**
	 * listCode must be a key of shoppingListsList. If no items are stored for that list, an empty
	 * list is stored under listCode and returned, so items the caller adds to it are kept in the
	 * map.
	 */
	public synchronized ArrayList<MshopShoppingListItem> getShoppingListItems(String listCode) {
		if (shoppinglists == null) {
			shoppinglists = new HashMap<String, ArrayList<MshopShoppingListItem>>();
		}

		if (shoppinglists.get(getShoppingListsList().get(listCode).getCode()) == null) {
			shoppinglists.put(listCode, new ArrayList<MshopShoppingListItem>());
		}

		return shoppinglists.get(getShoppingListsList().get(listCode).getCode());
	}

	public synchronized HashMap<String, ArrayList<MshopShoppingListItem>> getShoppinglists() {
		return shoppinglists;
	}

	/**
	 * Returns the live map, so callers can change the stored lists directly without any save.
	 */
	public synchronized HashMap<String, MshopShoppingList> getShoppingListsList() {
		if (shoppingListsList == null) {
			shoppingListsList = new HashMap<String, MshopShoppingList>();
		}
		return shoppingListsList;
	}

	/**
	 * The result is a new list, but its order follows the HashMap and is not defined.
	 */
	public synchronized ArrayList<MshopShoppingList> getShoppingListsAsArrayList() {
		return new ArrayList<MshopShoppingList>(shoppingListsList.values());
	}

	public synchronized Offer getToBeDisplayedOffer() {
		return toBeDisplayedOffer;
	}

	/**
	 * Returns the live trip item list, not a copy.
	 */
	public ArrayList<MshopShoppingListItem> getTripList() {
		return tripListItem;
	}

	public String getTripListName() {
		return this.tripList.getLabel();
	}

	/**
	 * Builds the model object for a single-object response key. A JSONException is logged and
	 * gives null, and an unknown type also gives null, so the caller's map may hold null values.
	 */
	private Object instanciate(String type, Object jsonObject) {
		Object toReturn = null;

		if (type.equalsIgnoreCase(PARAM_STORE)) {
			try {
				toReturn = new MshopStore((JSONObject) jsonObject);
			} catch (JSONException e) {
				Log.d("JSON error", "fail to instanciate store \n" + e.getMessage());
			}
		} else if (type.equalsIgnoreCase(PARAM_STATUT)) {
			try {
				toReturn = new Status((JSONObject) jsonObject);
			} catch (JSONException e) {
				Log.d("JSON error", "fail to instanciate statut \n" + e.getMessage());
			}
		} else if (type.equalsIgnoreCase(PARAM_OFFER)) {
			try {
				toReturn = new Offer((JSONObject) jsonObject);
			} catch (JSONException e) {
				Log.d("JSON error", "fail to instanciate statut \n" + e.getMessage());
			}
		} else if (type.equalsIgnoreCase(PARAM_SHOPPER_INFOS)) {
			try {
				toReturn = new Shopper((JSONObject) jsonObject);
			} catch (JSONException e) {
				Log.d("JSON error", "fail to instanciate shopper infos \n" + e.getMessage());
			}
		} else if (type.equalsIgnoreCase(PARAM_MSHOP_SHOPPING_LIST)) {
			try {
				toReturn = new MshopShoppingList((JSONObject) jsonObject);
			} catch (JSONException e) {
				Log.d("JSON error", "fail to instanciate statut \n" + e.getMessage());
			}
		} else if (type.equalsIgnoreCase(PARAM_SHOPPER)) {
			// the raw JSON object is handed back as is
			toReturn = jsonObject;
		}

		return toReturn;
	}

	/**
	 * A basket is built from the whole array at once. The other types are built element by
	 * element, and an element that fails is logged and skipped: three stores where the second
	 * fails give a list of two. An unknown type returns null.
	 */
	private Object instanciateArray(String type, JSONArray jsonArray) {
		ArrayList<MshopHistoricListItem> historicsList;
		ArrayList<Promotion> promotionsList;
		ArrayList<MshopStore> storesList;
		ArrayList<MshopShoppingList> shoppingListsLists;
		ArrayList<MshopShoppingListItem> shoppinglistsItem;



		if (type.equalsIgnoreCase(PARAM_BASKET)) {
			Basket toReturn = null;
			try {
				toReturn = new Basket(jsonArray);
			} catch (JSONException e) {
				Log.d("JSON error", "fail to instanciate basket \n" + e.getMessage());
			}
			return toReturn;
		} else if (type.equalsIgnoreCase(PARAM_HISTORICS)) {
			historicsList = new ArrayList<MshopHistoricListItem>();

			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					historicsList.add(new MshopHistoricListItem((JSONObject) jsonArray.get(i)));
				} catch (JSONException e) {
					Log.d("JSON error", "fail to instanciate historicItem \n" + e.getMessage());
				}
			}
			return historicsList;
		} else if (type.equalsIgnoreCase(PARAM_PROMOTIONS)) {
			promotionsList = new ArrayList<Promotion>();

			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					promotionsList.add(new Promotion((JSONObject) jsonArray.get(i)));
				} catch (JSONException e) {
					Log.d("JSON error", "fail to instanciate promotionItem \n" + e.getMessage());
				}
			}
			return promotionsList;
		} else if (type.equalsIgnoreCase(PARAM_STORES)) {
			storesList = new ArrayList<MshopStore>();

			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					storesList.add(new MshopStore((JSONObject) jsonArray.get(i)));
				} catch (JSONException e) {
					Log.d("JSON error", "fail to instanciate storeItem \n" + e.getMessage());
				}
			}
			return storesList;
		} else if (type.equalsIgnoreCase(PARAM_SHOPPING_LISTS)) {
			shoppingListsLists = new ArrayList<MshopShoppingList>();

			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					shoppingListsLists.add(new MshopShoppingList((JSONObject) jsonArray.get(i)));
				} catch (JSONException e) {
					Log.d("JSON error", "fail to instanciate shoppinglistItem \n" + e.getMessage());
				}
			}
			return shoppingListsLists;
		}else if (type.equalsIgnoreCase(PARAM_ITEMS)) {
			shoppinglistsItem = new ArrayList<MshopShoppingListItem>();

			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					shoppinglistsItem.add(new MshopShoppingListItem((JSONObject) jsonArray.get(i)));
				} catch (JSONException e) {
					Log.d("JSON error", "fail to instanciate shoppinglistItem \n" + e.getMessage());
				}
			}
			return shoppinglistsItem;
		} else {
			return null;
		}
	}

	/**
	 * @return the firstLaunch
	 */
	public synchronized boolean isFirstLaunch() {
		return firstLaunch;
	}

	/**
	 * mustNotifyBattery and mustRageQuit live only in memory and are not saved by any save method.
	 */
	public synchronized boolean isMustNotifyBattery() {
		return mustNotifyBattery;
	}

	public synchronized boolean isMustRageQuit() {
		return mustRageQuit;
	}

	/**
	 * Saved by saveConf and restored by loadConf with a default of true.
	 */
	public synchronized boolean isOffersEnabled() {
		return offersEnabled;
	}

	public synchronized boolean isProd() {
		return isProd;
	}

	/**
	 * Reads the plain settings with their defaults, then each serialized object in its own try, so
	 * one unreadable entry does not stop the others. When an entry is missing or cannot be read,
	 * the exception is printed and the field keeps its current value. It also reads both list
	 * maps, as loadLists does.
	 */
	public void loadConf(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_MSHOP_DATA, Activity.MODE_PRIVATE);

		firstLaunch = settings.getBoolean(KEY_FIRST_LAUNCH, true);

		email = settings.getString(KEY_USER_MAIL, "");
		shopperID = settings.getString(KEY_SHOPPER_ID, "");
		offersEnabled = settings.getBoolean(KEY_OFFERS, true);
		historyLenght = settings.getInt(KEY_HISTORY, 0);
		// The default here is 0, unlike the field's initial value of 100.
		batteryLevel = settings.getInt(KEY_BATTERY_LEVEL, 0);
		autoLog = settings.getBoolean(KEY_AUTO_LOG, true);

		ObjectInputStream ois;
		try {
			String serialized = settings.getString(KEY_LISTS_LIST, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			// The generic cast is unchecked. Because of type erasure, a map holding other element
			// types would fail only when an element is used, not here.
			shoppingListsList = (HashMap<String, MshopShoppingList>) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			String serialized = settings.getString(KEY_LIST, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			shoppinglists = (HashMap<String, ArrayList<MshopShoppingListItem>>) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			String serialized = settings.getString(KEY_DEPARTMENT, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			departmentsSet = (DepartmentSet) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			String serializedShopper = settings.getString(KEY_CURRENT_SHOPPER, "");
			byte[] data = Base64Coder.decode(serializedShopper);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			// This block catches every Exception, while the others catch only the listed stream
			// and class exceptions.
			currentShopper =  (Shopper) ois.readObject();
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			String serialized = settings.getString(KEY_NEEDUNIT, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			needUnitSet = (NeedUnitSet) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// Comes from a build resource, not from preferences, so it cannot be changed at runtime.
		isProd = Boolean.valueOf(context.getString(R.string.CONF_production));
	}
	
	/**
	 * Replaces both map objects with what was saved. A trip list chosen before this call keeps
	 * item objects that are no longer in shoppinglists; calling loadTripList afterwards links them
	 * again.
	 */
	public void loadLists(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_MSHOP_DATA, Activity.MODE_PRIVATE);
		
		ObjectInputStream ois;
		try {
			String serialized = settings.getString(KEY_LISTS_LIST, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			shoppingListsList = (HashMap<String, MshopShoppingList>) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			String serialized = settings.getString(KEY_LIST, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			shoppinglists = (HashMap<String, ArrayList<MshopShoppingListItem>>) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Restores the trip list code, the offer to display, the current store and the promotions,
	 * then chooses the trip list again. chooseTripList sets tobePersisted, so after a restored
	 * trip the next saveSingleton writes the whole group even if nothing changed.
	 */
	private void loadSingleton(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_MSHOP_DATA, Activity.MODE_PRIVATE);

		codeTripList = settings.getString(KEY_LIST_TRIP, "");

		ObjectInputStream ois;
		try {
			String serialized = settings.getString(KEY_TO_DISPLAY_OFFER, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			toBeDisplayedOffer = (Offer) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			String serialized = settings.getString(KEY_CURRENT_STORE, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			currentStore = (MshopStore) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		try {
			String serialized = settings.getString(KEY_PROMOTIONS, "");
			byte[] data = Base64Coder.decode(serialized);
			ois = new ObjectInputStream(
					new ByteArrayInputStream(data));
			
			promotions = (ArrayList<Promotion>) ois.readObject();
			ois.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (OptionalDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		if ((codeTripList != null) && !codeTripList.equalsIgnoreCase("")) {
			chooseTripList(codeTripList);
		}

		Log.d("SAVE_SING", "singleton charg\ufffd");
	}

	/**
	 * Restores only the trip list from its saved code. An empty or unknown code leaves the current
	 * trip list as it is.
	 */
	public void loadTripList(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_MSHOP_DATA, Activity.MODE_PRIVATE);

		codeTripList = settings.getString(KEY_LIST_TRIP, "");

		if ((codeTripList != null) && !codeTripList.equalsIgnoreCase("")) {
			chooseTripList(codeTripList);
		}
	}

	/**
	 * An empty string gives an empty JSONObject. Malformed text is logged and gives null, which
	 * the callers then use as the parsed object.
	 */
	private JSONObject ParseJson(String jsonString) {
		JSONObject jsonObject = null;
		try {
			if (jsonString.length() > 0) {
				jsonObject = new JSONObject(new JSONTokener(jsonString));
			} else {
				jsonObject = new JSONObject();
			}
		} catch (JSONException e) {
			Log.d("JSON FORMAT general error sur parting initial", e.getMessage());
		}
		return jsonObject;
	}

	/**
	 * Works in two modes. For web services flagged isHasOfList, every top-level key except errors
	 * and executeTime is converted into a model object or list. For other services, the branch is
	 * chosen by service name and only known fields are read. In those branches, a JSONException
	 * stops reading at that point and the map keeps the fields already put: a product-info
	 * response missing addAllowed returns product and descriptionHtml only. The need-unit and
	 * department branches update their sets in place and return an empty map.
	 */
	public HashMap<String, Object> ParseResponse(WSMessage message) {

		JSONObject jsonObject = ParseJson(message.getResponse());

		HashMap<String, Object> result = new HashMap<String, Object>();


		if (message.getWs().isHasOfList()) {
			JSONArray nameArray = jsonObject.names();

			for (int i = 0; i < nameArray.length(); i++) {
				String currentName = "";

				try {
					currentName = (String) nameArray.get(i);
				} catch (JSONException e) {
					Log.d("JSON error", "On a du récupérer autre chose qu'une string \n" + e.getMessage());
					// Returning null here discards every entry already gathered for this response.
					return null;
				}


				// Names are compared without regard to case, but getJSONObject, getJSONArray and
				// result.put use the exact name from the response. A "Store" key is therefore
				// stored under "Store", and a lookup with PARAM_STORE will not find it.
				if (!currentName.equalsIgnoreCase(PARAM_ERRORS)) {

					if (currentName.equalsIgnoreCase(PARAM_STORE) || currentName.equalsIgnoreCase(PARAM_STATUT)
							|| currentName.equalsIgnoreCase(PARAM_OFFER) || currentName.equalsIgnoreCase(PARAM_SHOPPER_INFOS)
							|| currentName.equalsIgnoreCase(PARAM_SHOPPER)) {
						try {
							result.put(currentName, instanciate(currentName, jsonObject.getJSONObject(currentName)));
						} catch (JSONException e) {
							Log.d("JSON FORMAT general error sur param " + currentName + " : ", e.getMessage());
						}
					} else if (currentName.equalsIgnoreCase(PARAM_BASKET) || currentName.equalsIgnoreCase(PARAM_SHOPPING_LISTS)
							|| currentName.equalsIgnoreCase(PARAM_PROMOTIONS) || currentName.equalsIgnoreCase(PARAM_HISTORICS)) {
						try {
							result.put(currentName, instanciateArray(currentName, jsonObject.getJSONArray(currentName)));
						} catch (JSONException e) {
							Log.d("JSON FORMAT general error sur param " + currentName + " : ", e.getMessage());
						}
					} else if (currentName.equalsIgnoreCase(PARAM_EXECUTE_TIME)) {
						// execution time is not kept in the result
					} else {
						// Any other key is also read as an array. A value that is not an array is
						// logged and left out; an array under an unknown name is put with a null
						// value.
						try {
							result.put(currentName, instanciateArray(currentName, jsonObject.getJSONArray(currentName)));
						} catch (JSONException e) {
							Log.d("JSON FORMAT general error sur param " + currentName + " : ", e.getMessage());
						}

					}
				}
			}
		} else if (message.getWs().getNom().equalsIgnoreCase(WSType.GET_NEEDUNIT_LIST.getNom())) {
			// The updated set is saved only when saveConf runs.
			needUnitSet.update(jsonObject);
		} else if (message.getWs().getNom().equalsIgnoreCase(WSType.GET_DEPARTMENTS_LIST.getNom())) {
			departmentsSet.update(jsonObject);
		} else if (message.getWs().getNom().equalsIgnoreCase(WSType.UPDATE_SHOPPING_LIST.getNom())) {
			// optInt and optString give 0 and "" when the key is missing, so this branch never
			// throws.
			result.put(PARAM_MSHOP_SHOPPING_LIST_VERSION, jsonObject.optInt(PARAM_MSHOP_SHOPPING_LIST_VERSION));
			result.put(PARAM_MSHOP_SHOPPING_LIST_CODE, jsonObject.optString(PARAM_MSHOP_SHOPPING_LIST_CODE));
		} else if (message.getWs().getNom().equalsIgnoreCase(WSType.GET_PRODUCT_INFO.getNom())) {
			try {
				result.put(PARAM_PRODUCT, new ProductItem(jsonObject.getJSONObject(PARAM_PRODUCT)));
				result.put(PARAM_DESCRIPTION_HTML, jsonObject.getString(PARAM_DESCRIPTION_HTML));
				result.put(PARAM_ADD_ALLOWED, jsonObject.getBoolean(PARAM_ADD_ALLOWED));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (message.getWs().getNom().equalsIgnoreCase(WSType.GET_SHOPPER_STATE.getNom())) {
			try {
				// optJSONObject gives null when "status" is missing or not an object, and that
				// null is passed to the Status constructor.
				result.put(PARAM_STATUT, new Status(jsonObject.optJSONObject(PARAM_STATUT)));
				result.put(PARAM_SHOPPER_CTX, jsonObject.getString(PARAM_SHOPPER_CTX));
				// isNull is true both for an absent key and for a JSON null. Either way the map
				// gets a PARAM_STORE entry whose value is null.
				if(jsonObject.isNull(PARAM_STORE)){
					result.put(PARAM_STORE, null);
				}else{
					result.put(PARAM_STORE, new MshopStore(jsonObject.getJSONObject(PARAM_STORE)));
				}
				result.put(PARAM_UPDATE_REQUIRED, jsonObject.getBoolean(PARAM_UPDATE_REQUIRED));
				result.put(PARAM_LANG, jsonObject.getString(PARAM_LANG));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (message.getWs().getNom().equalsIgnoreCase(WSType.GET_SHOPPING_LIST_ITEM.getNom())) {
			try {
				result.put(PARAM_LABEL, jsonObject.getString(PARAM_LABEL));
				result.put(PARAM_ITEMS, instanciateArray(PARAM_ITEMS, jsonObject.getJSONArray(PARAM_ITEMS)));
				// The version is read as a string here, while the UPDATE_SHOPPING_LIST branch
				// reads its version as an int.
				result.put(PARAM_VERSION, jsonObject.getString(PARAM_VERSION));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(message.getWs().getNom().equalsIgnoreCase(WSType.GET_MSHOP_SETTINGS.getNom())){
			try {
				result.put(PARAM_MIN_BATTERY_LEVEL, jsonObject.getInt(PARAM_MIN_BATTERY_LEVEL));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Gives a "Temp" label and empty items but leaves codeTripList unchanged.
	 */
	public void resetTripList() {
		this.tripList = new MshopShoppingList("Temp");
		this.tripListItem = new ArrayList<MshopShoppingListItem>();
	}

	/**
	 * Writes the settings, departments, need units and current shopper in one editor, and commit
	 * writes them synchronously. The list maps are not written here; saveLists does that.
	 */
	public void saveConf(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_MSHOP_DATA, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
		editor.putString(KEY_USER_MAIL, email);
		editor.putString(KEY_SHOPPER_ID, shopperID);
		editor.putBoolean(KEY_OFFERS, offersEnabled);
		editor.putInt(KEY_HISTORY, historyLenght);
		editor.putInt(KEY_BATTERY_LEVEL, batteryLevel);
		editor.putBoolean(KEY_AUTO_LOG, autoLog);
		
		ObjectOutputStream oos;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			oos = new ObjectOutputStream(baos);

			oos.writeObject(departmentsSet);

			oos.close();
			editor.putString(KEY_DEPARTMENT, new String(Base64Coder.encode(baos.toByteArray())));
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			oos = new ObjectOutputStream(baos);

			oos.writeObject(needUnitSet);

			oos.close();
			editor.putString(KEY_NEEDUNIT, new String(Base64Coder.encode(baos.toByteArray())));
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			oos = new ObjectOutputStream(baos);

			oos.writeObject(currentShopper);

			oos.close();
			editor.putString(KEY_CURRENT_SHOPPER, new String(Base64Coder.encode(baos.toByteArray())));
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
		
		editor.commit();
	}

	/**
	 * Writes both list maps. Because trip items are the same objects, items checked during the
	 * trip are saved here too.
	 */
	public void saveLists(Context context) {
		SharedPreferences settings = context.getSharedPreferences(KEY_MSHOP_DATA, Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		ObjectOutputStream oos;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			oos = new ObjectOutputStream(baos);

			oos.writeObject(shoppingListsList);

			oos.close();
			editor.putString(KEY_LISTS_LIST, new String(Base64Coder.encode(baos.toByteArray())));
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			oos = new ObjectOutputStream(baos);

			oos.writeObject(shoppinglists);

			oos.close();

			editor.putString(KEY_LIST, new String(Base64Coder.encode(baos.toByteArray())));
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		editor.commit();
	}

	/**
	 * Does nothing unless a marked setter or chooseTripList has run. The flag is cleared before
	 * writing, so a serialization failure, which is only printed, does not leave it set.
	 */
	public void saveSingleton(Context context) {

		if (tobePersisted) {
			tobePersisted = false;

			SharedPreferences settings = context.getSharedPreferences(KEY_MSHOP_DATA, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();

			// After eraseTripList this writes "", which loadSingleton and loadTripList treat as no
			// trip list.
			editor.putString(KEY_LIST_TRIP, codeTripList);

			ObjectOutputStream oos;
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				oos = new ObjectOutputStream(baos);

				oos.writeObject(toBeDisplayedOffer);

				oos.close();
				editor.putString(KEY_TO_DISPLAY_OFFER, new String(Base64Coder.encode(baos.toByteArray())));
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				oos = new ObjectOutputStream(baos);

				oos.writeObject(currentStore);

				oos.close();
				editor.putString(KEY_CURRENT_STORE, new String(Base64Coder.encode(baos.toByteArray())));
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				oos = new ObjectOutputStream(baos);

				oos.writeObject(promotions);
				
				oos.close();

				editor.putString(KEY_PROMOTIONS, new String(Base64Coder.encode(baos.toByteArray())));
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			Log.d("SAVE_SING", "singleton sauvegard\ufffd");
			editor.commit();
		}
	}

	/**
	 * In memory only; no save method writes the basket.
	 */
	public synchronized void setCurrentBasket(Basket currentBasket) {
		this.currentBasket = currentBasket;
	}

	public synchronized void setCurrentStore(MshopStore currentStore) {
		this.currentStore = currentStore;
		this.tobePersisted = true;
	}

	/**
	 * Replaces the vector getDecodeFormats returns; it is not saved.
	 */
	public synchronized void setDecodeFormats(Vector<BarcodeFormat> decodeFormats) {
		this.decodeFormats = decodeFormats;
	}

	/**
	 * @param email the email to set
	 */
	public synchronized void setEmail(String email) {
		this.email = email;
	}

	/**
	 * @param firstLaunch the firstLaunch to set
	 */
	public synchronized void setFirstLaunch(boolean firstLaunch) {
		this.firstLaunch = firstLaunch;
	}

	public synchronized void setHistoryLenght(int historyLenght) {
		this.historyLenght = historyLenght;
	}

	public synchronized void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public synchronized void setMustNotifyBattery(boolean mustNotifyBattery) {
		this.mustNotifyBattery = mustNotifyBattery;
	}

	public synchronized void setMustRageQuit(boolean mustRageQuit) {
		this.mustRageQuit = mustRageQuit;
	}

	public synchronized void setOffersEnabled(boolean offersEnabled) {
		this.offersEnabled = offersEnabled;
	}

	/**
	 * Marks the singleton group dirty, so the next saveSingleton writes the new list.
	 */
	public synchronized void setPromotions(ArrayList<Promotion> promotions) {
		this.promotions = promotions;
		this.tobePersisted = true;
	}

	public synchronized void setShopperID(String shopperID) {
		this.shopperID = shopperID;
	}

	/**
	 * Rebuilds the metadata map from the given lists, keyed by code. The items map is left
	 * untouched, so items of codes that are no longer listed stay in shoppinglists. Nothing is
	 * saved or marked dirty.
	 */
	public synchronized void setShoppingListsList(ArrayList<MshopShoppingList> shoppingListsList) {
		this.shoppingListsList.clear();

		for (MshopShoppingList mshopShoppingList : shoppingListsList) {
			this.shoppingListsList.put(mshopShoppingList.getCode(), mshopShoppingList);
		}
		
	}
	
	/**
	 * Adopts the caller's map itself, so later changes the caller makes to it show up here.
	 */
	public synchronized void setShoppingListsList(HashMap<String, MshopShoppingList> shoppingListsList) {
		this.shoppingListsList = shoppingListsList;		
	}

	public synchronized void setToBeDisplayedOffer(Offer toBeDisplayedOffer) {
		this.toBeDisplayedOffer = toBeDisplayedOffer;
		this.tobePersisted = true;
	}

	public synchronized void synchroniseList(MshopShoppingList list, ArrayList<MshopShoppingListItem> items) {
		synchroniseList(list.getCode(), list.getVersion(), list.getLabel(), items);
	}

	/**
	 * Replaces the stored items when the code is unknown or the local version is older, then
	 * copies the label and version onto the local list. Example: local version 2 and incoming 3
	 * replace the items and set the version to 3; incoming 2 changes nothing. For an unknown code,
	 * only the items are stored, with no metadata entry.
	 */
	public synchronized void synchroniseList(String codeList, int version, String label, ArrayList<MshopShoppingListItem> items) {
		MshopShoppingList localList = shoppingListsList.get(codeList);

		if ((localList == null) || (localList.getVersion() < version)) {
			shoppinglists.remove(localList);
			shoppinglists.put(codeList, items);

			if (localList != null) {
				localList.setLabel(label);
				localList.setVersion(version);
			}
		}
	}

	/**
	 * Merges the server's list of lists. A known code with a higher server version is replaced by
	 * the server object with its version lowered by one; new codes are added the same way with
	 * empty items. The next synchroniseList call with the server version then sees the local list
	 * as older and loads its items. Example: local 2 and server 4 store 3, then synchroniseList(…,
	 * 4, …) finds 3 < 4 and updates. The versions of the caller's objects are changed, and nothing
	 * is saved here.
	 */
	public synchronized void synchroWithLists(ArrayList<MshopShoppingList> shoppingListsList) {
		// A copy of the current lists. Each code found in the server list is removed from it, so
		// what remains are the local lists the server no longer has.
		HashMap<String, MshopShoppingList> toBeDeleteListsHasmap = new HashMap<String, MshopShoppingList>(this.shoppingListsList);
		
		for (MshopShoppingList mshopShoppingList : shoppingListsList) {
			if (this.shoppingListsList.get(mshopShoppingList.getCode()) != null) {
				
				if (this.shoppingListsList.get(mshopShoppingList.getCode()).getVersion() < (mshopShoppingList.getVersion())) {
					mshopShoppingList.setVersion(mshopShoppingList.getVersion()-1);
					this.shoppingListsList.put(mshopShoppingList.getCode(), mshopShoppingList);
				}
				
				toBeDeleteListsHasmap.remove(mshopShoppingList.getCode());

			} else {
				mshopShoppingList.setVersion(mshopShoppingList.getVersion()-1);
				this.shoppingListsList.put(mshopShoppingList.getCode(), mshopShoppingList);
				this.shoppinglists.put(mshopShoppingList.getCode(), new ArrayList<MshopShoppingListItem>());

			}
		}
		
		ArrayList<String> toBeDeleteLists = new ArrayList<String>();
		
		for (MshopShoppingList p_mshopShoppingList : toBeDeleteListsHasmap.values()){
			// Temp lists are kept even when the server does not know them.
			if(!p_mshopShoppingList.isTempList()){
				toBeDeleteLists.add(p_mshopShoppingList.getCode());
			}
		}
		
		for (String codeToDelete : toBeDeleteLists) {
			deleteList(codeToDelete);
		}
		
	}

	/**
	 * Mirrors checkTripListItem(NeedUnit): every matching UNIT item is unchecked.
	 */
	public void uncheckTripListItem(NeedUnit needUnit) {

		for (MshopShoppingListItem item : this.tripListItem) {
			if (item.getNeedUnit() != null) {
				if (item.getItemType().getType().equalsIgnoreCase("UNIT")) {
					if (item.getNeedUnit().getLabel().equalsIgnoreCase(needUnit.getLabel())) {
						
						if( item.isChecked()){
							item.setChecked(false);
						}
						
					}
				}
			}
		}
	}

	/**
	 * Unchecks the matching BARCODE items and then the UNIT items for the product's need unit, so
	 * the product's need unit must not be null.
	 */
	public void uncheckTripListItem(ProductItem product) {

		for (MshopShoppingListItem item : this.tripListItem) {
			if (item.getItemType().getType().equalsIgnoreCase("BARCODE")) {
				if (item.getBarcode().getCodeValue().equalsIgnoreCase(product.getCode().getCodeValue())) {
					if(item.isChecked()){
						item.setChecked(false);
					}
				}
			}
		}

		this.uncheckTripListItem(product.getNeedUnit());
	}

	/**
	 * Saved by saveConf and restored by loadConf. Setting it does not mark any group dirty, and,
	 * unlike most accessors here, it is not synchronized.
	 */
	public Shopper getCurrentShopper() {
		return currentShopper;
	}

	public void setCurrentShopper(Shopper currentShopper) {
		this.currentShopper = currentShopper;
	}

	/**
	 * Saved by saveConf; loadConf defaults it to true.
	 */
	public boolean isAutoLog() {
		return autoLog;
	}

	public void setAutoLog(boolean autoLog) {
		this.autoLog = autoLog;
	}


}

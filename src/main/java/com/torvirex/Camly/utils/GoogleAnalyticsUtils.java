package com.torvirex.Camly.utils;

import android.app.Activity;
import android.content.Context;

import com.torvirex.camlypro.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

/**
 * отсылает статистику в Google Analytics
 * 
 */
public class GoogleAnalyticsUtils {

	/**
	 * экземпляр класса для отсылки данных
	 */
	private static GoogleAnalyticsUtils instance = null;

	/**
	 * Only the first context passed to init is kept; later contexts are ignored.
	 */
	private Context context = null;
	private Tracker tracker;
	private GoogleAnalyticsUtils(Context context) {
		this.context = context;
		// If any step throws, the exception is only printed and tracker stays null. trackEvent and
		// the purchase methods do not catch errors, while the screen and activity methods do.
		try{
			GoogleAnalytics instance = GoogleAnalytics.getInstance(context);
			instance.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
	        // Hits are queued locally and dispatched every 15 seconds.
	        instance.setLocalDispatchPeriod(15);
	        
	        tracker = instance.newTracker(context.getString(R.string.ga_trackingId));
	        // Uncaught exceptions and activity changes are not reported automatically. Screens are
	        // reported only through trackScreen and reportActivityStart/Stop.
	        tracker.enableExceptionReporting(false);
	        tracker.enableAutoActivityTracking(false);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Creates the instance on the first call. Later calls return the same object whatever context
	 * is given.
	 */
	public static GoogleAnalyticsUtils getInstance(Context context){
		init(context);
		return getInstance();
	}
	/**
	 * Проверяет создание экземпляра класса GoogleAnalyticsUtils
	 */
	public static GoogleAnalyticsUtils getInstance(){
		// Calling this before init fails with NullPointerException instead of returning null.
		if (instance==null){
			throw new NullPointerException("Instance is null. Call init() before.");
		}
		return instance;
	}

	/**
	 * Инициализация класса GoogleAnalyticsUtils, с привязкой контекста
	 */
	public static void init(Context context) {
		if (instance == null) {
			instance = new GoogleAnalyticsUtils(context);
		}
	}

	
	/**
	 * Goes through the GoogleAnalytics singleton of the activity, not through this tracker. Any
	 * throwable is printed and swallowed.
	 */
	public void reportActivityStart(Activity activity){
			 try{
	            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
	        } catch(Throwable t){
	            t.printStackTrace();
	        }
	}

	public void reportActivityStop(Activity activity){
		 try{
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        } catch(Throwable t){
            t.printStackTrace();
        }
	}
	
	/**
	 * отсылает событие в Google
	 * 
	 * @param category
	 *            категория
	 * @param action
	 *            действие
	 * @param label
	 *            раскрытие действия
	 */
	public void trackEvent(final String category, final String action,
			 final String label) {
		// Not wrapped in try/catch, so errors reach the caller.
		Tracker t = getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}

	/**
	 * отсылает покупку в Google
	 * 
	 * @param transactionId
	 *            ID транзации
	 * @param name
	 *            название покупки
	 * @param sku
	 *            код покупки
	 * @param category
	 *            категория
	 * @param price
	 *            цена
	 * @param quantity
	 *            кол-во
	 * @param currencyCode
	 *            код валюты
	 */
	public void trackPurchaseItem(final String transactionId, final String name,
			final String sku, final String category,
			final double price, final long quantity,
			final String currencyCode) {
		sendDataToTracker(new HitBuilders.ItemBuilder()
				.setTransactionId(transactionId)
				.setName(name)
				.setSku(sku)
				.setCategory(category)
				.setPrice(price)
				.setQuantity(quantity)
				.setCurrencyCode(currencyCode)
				.build());

	}

	/**
	 * отсылает информацию о завершении покупки в Google
	 * 
	 * @param transactionId
	 *            ID транзации
	 * @param storeName
	 * @param totalOrder
	 *            сумма заказа
	 * @param totalTax
	 *            общая сумма налогов
	 * @param shippingCost
	 *            стоимость доставки
	 * @param currencyCode
	 *            код валюты
	 */
	public void trackPurchaseTransaction(final String transactionId,
			final String storeName, final double totalOrder,
			final double totalTax, final double shippingCost,
			final String currencyCode) {
		sendDataToTracker(new HitBuilders.TransactionBuilder()
				.setTransactionId(transactionId)
				.setAffiliation(storeName)
				.setRevenue(totalOrder)
				.setTax(totalTax)
				.setShipping(shippingCost)
				.setCurrencyCode(currencyCode)
				.build());
	}

	/**
	 * Отсылает статистику о просмотра экрана
	 * 
	 * @param title
	 *            plus title screen
	 */
	public void trackScreen(final String title) {
		 try{
         	Tracker appTracker = getTracker();
             // The screen name stays set on the tracker, so later hits from it carry this name
             // too.
             appTracker.setScreenName(title);
             appTracker.send(new HitBuilders.ScreenViewBuilder().build());
         } catch(Throwable t){
             t.printStackTrace();
         }
	}

	/**
	 * Sets the screen name without sending a hit.
	 */
	public void setScreen(final String title) {
		 try{
          	Tracker appTracker = getTracker();
              appTracker.setScreenName(title);
          } catch(Throwable t){
              t.printStackTrace();
          }
	}
	
	public String getScreen() {
		String mScreenName = null;
		 try{
          	// "&cd" is the screen name parameter that setScreenName writes. Returns null if
          	// reading fails.
          	mScreenName =	getTracker().get("&cd");
          } catch(Throwable t){
              t.printStackTrace();
          }
		 return mScreenName;
		
	}

	/**
	 * The argument is ignored; there is one tracker for the whole app.
	 */
	private Tracker getTracker(Context act) {
		return getTracker();
	}
	
	private Tracker getTracker(){
		return tracker;
	}

	/**
	 * Отсылает данные в трекер GA
	 */
	private void sendDataToTracker(final Map<String, String> params) {
		Tracker appTracker = getTracker();
		appTracker.send(params);
	}
}

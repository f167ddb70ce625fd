/*
 * Shows the invoice for one order passed in as a serialized extra, then either goes back to the
 * bookings history or hands the same order to SignatureActivity. onCreate reads the extras and
 * session values and registers a permission-guarded broadcast receiver. It then calls
 * initializeViews, which finds the views, wires the two action buttons and calls setValues, and
 * after that addTypeface styles the fixed labels. setValues fills the header, the times, the
 * duration, the item rows (through addCategoryItem and addAdOns, or a single shipping cell for
 * order type "4") and the totals. The shared temp string and the total field carry values between
 * these methods, so the order of the calls matters.
 */
package com.dalvetra.ideliver_driver.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.gson.Gson;
import com.dalvetra.ideliver_driver.R;
import com.dalvetra.ideliver_driver.pojo.AddOn;
import com.dalvetra.ideliver_driver.pojo.Menu;
import com.dalvetra.ideliver_driver.pojo.Orderdata;
import com.dalvetra.ideliver_driver.utility.MyAlertDialogs;
import com.dalvetra.ideliver_driver.utility.RoundedCornersTransformation;
import com.dalvetra.ideliver_driver.utility.SessionManager;
import com.dalvetra.ideliver_driver.utility.Utility;
import com.dalvetra.ideliver_driver.utility.VariableConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This screen shows the invoice of the order and leads to the signature screen
 */
public class InvoiceActivity extends Activity
{
	/**
	 * Hidden for order type "4", so no subtotal row appears on that invoice.
	 */
	RelativeLayout rlSubTotal;
	private TextView tvJobId, tvDeliveredByTitle, tvDeliveredBy;
	private TextView tvItemTitle, tvPriceTitle, tvSubTotal, tvSubTotalTitle, tvDeliveryChargeTitle, tvDeliveryCharge,
			tvDiscountTitle,
			tvDiscount, tvTotalTitle, tvTotal, tvDuration, tvDurationTitle, tvServiceTitleInvoice, tvServicePriceInvoice;
	
	/**
	 * Each of the first four rows is hidden in setValues when its amount is missing or written as
	 * zero.
	 */
	private RelativeLayout rlDeliveryCharge, rlServiceTax, rlDiscountCell, rlTip, rlAbarSignInvoice;
	private TextView tvTipInvoice, tvTipTitleInvoice, tvNotes, tvStoreName, tvStoreAddress, tvPaymentType;
	private TextView tvStoreAddressTitle, tvDeliveryAddressTitle, tvDeliveryAddress;
	private TextView tvOrderedbyTitle, tvOrderedByName;
	private TextView tvDeliveredAt, tvOrderedAt, tvOrderedAtTitle, tvDeliveredAtTitle;
	
	/**
	 * Read from the "appointmentDetails" extra in onCreate and put back under the same key for
	 * SignatureActivity.
	 */
	Orderdata orderdata;
	
	/**
	 * Container of Items/categories and its sub category
	 */
	private LinearLayout llItemContainerInvoice;
	
	/**
	 * Layout inflater to add dynamic composite item dynamically in the container
	 */
	private LayoutInflater catInflater, subcatInflater;
	
	private LinearLayout llNotes, llBackBtnInvoice;
	RelativeLayout rlFifthBlockInvoice;
	
	/**
	 * Device Id
	 */
	private String deviceId = "";
	
	/**
	 * Session token of user
	 */
	private String sessionTokenInvoiceAct = "";
	
	/**
	 * Current Date
	 */
	private String currentDate = "";
	
	/**
	 * Scratch value for formatted prices and the duration
	 */
	private String temp = "";
	
	private Typeface oswaldRegular;
	
	private SessionManager sessionMgr;
	
	/**
	 * Chooses back button or signature button, which timestamps the times come from, and whether
	 * the back key works.
	 */
	private boolean isFrmMyBookingsHistory = false;
	
	/**
	 * Built and used in onCreate for the receiver registration; the receiver is unregistered in
	 * onDestroy.
	 */
	private IntentFilter filter;
	
	private MyAlertDialogs myAlertDialogs;
	private BroadcastReceiver receiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invoice);
		
		//Unbundle the data
		Bundle bundle = getIntent().getExtras();
		// getBoolean returns false when the key is absent, so a caller that leaves it out gets the
		// signature flow.
		isFrmMyBookingsHistory = bundle.getBoolean("isFromBookings");
		orderdata = (Orderdata) bundle.getSerializable("appointmentDetails");
		Log.d("orderData", "onCreate:" + new Gson().toJson(orderdata));
		
		// Loaded once and reused for the fixed labels and for every item and add-on row created
		// later.
		oswaldRegular = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
		
		//Instantiate the Session manager
		sessionMgr = new SessionManager(this);
		// Both session values are read here for isValuesFetched to check.
		sessionTokenInvoiceAct = sessionMgr.getSessionToken();
		//GetThe device id
		deviceId = sessionMgr.getDeviceId();
		
		myAlertDialogs = MyAlertDialogs.getInstance();
		
		filter = new IntentFilter();
		filter.addAction("com.jaiecom.ideliver_driver.customercancel");
		// Reacts to three values of the "action" extra; each picks a different message string and
		// passes it to adFinishCrntActivity with the common title.
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The default of 0 matches no branch, so a broadcast without the extra does
				// nothing.
				int action = intent.getIntExtra("action", 0);
				String textMessage;
				if (23 == action)
				{
					textMessage = getString(R.string.customerCancelMsg);
					myAlertDialogs.adFinishCrntActivity(InvoiceActivity.this,
							getResources().
									getString(R.string.messagetitle), textMessage);
					
				}
				else if (25 == action)
				{
					textMessage = getString(R.string.orderunassignmsg);
					myAlertDialogs.adFinishCrntActivity(InvoiceActivity.this,
							getResources().
									getString(R.string.messagetitle), textMessage);
					
				}
				else if (28 == action)
				{
					textMessage = getString(R.string.orderUpdatedFromAdmin);
					MyAlertDialogs myAlertDialogs = MyAlertDialogs.getInstance();
					myAlertDialogs.adFinishCrntActivity(InvoiceActivity.this,
							getResources().
									getString(R.string.messagetitle), textMessage);
					
				}
				
			}
		};
		if (receiver != null)
		{
			// With a broadcast permission given, only senders holding that permission reach this
			// receiver, and the null handler runs onReceive on the main thread.
			registerReceiver(receiver, filter, VariableConstants.BROADCAST_PERMISSION, null);
		}
		
		// Must run before addTypeface, because the TextView fields stay null until initializeViews
		// finds them.
		initializeViews();
		
		addTypeface();
	}
	
	/**
	 * This method Initialize the view and add the view into containers
	 */
	private void initializeViews()
	{
		//Check language
		if (sessionMgr.getSelectedLanguage() != null && sessionMgr.getSelectedLanguage().equals("ar"))
		{
			// setLayoutDirection exists only from API 17, so on older devices the Arabic setting
			// leaves the layout direction unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
			}
		}
		
		tvJobId = (TextView) findViewById(R.id.tvJobIdInvoice);//Job id
		tvPaymentType = (TextView) findViewById(R.id.tvPaymentType);//payment type
		tvOrderedbyTitle = (TextView) findViewById(R.id.tvOrderedByTitle);//Order by
		tvOrderedByName = (TextView) findViewById(R.id.tvOrderedByName);//order by user name
		tvDeliveredByTitle = (TextView) findViewById(R.id.tvDeliverdByTitle);//delivered By
		tvDeliveredBy = (TextView) findViewById(R.id.tvDeliveredByName);//delivered by user name
		tvStoreAddressTitle = (TextView) findViewById(R.id.tvStoreAddressTitle);//Pickup address title
		tvStoreName = (TextView) findViewById(R.id.tvStoreNameInvoice);//Store name
		tvStoreAddress = (TextView) findViewById(R.id.tvStoreAddressInvoice);//Pickup address
		tvDeliveryAddressTitle = (TextView) findViewById(R.id.tvDeliveryAddressTitle);//Delivery address title
		tvDeliveryAddress = (TextView) findViewById(R.id.tvDeliveryAddressInvoice);//delivery address
		tvOrderedAtTitle = (TextView) findViewById(R.id.tvOrderedAtTitleInvoice);//order time title
		tvDeliveredAtTitle = (TextView) findViewById(R.id.tvDeliverdAtTitleInvoice);//deliver time title
		tvDurationTitle = (TextView) findViewById(R.id.tvDurationTitleInvoice);//delivery duration title
		tvOrderedAt = (TextView) findViewById(R.id.tvOrderedAtInvoice);//ordered time
		tvDeliveredAt = (TextView) findViewById(R.id.tvDeliverdAtInvoice);//deliver time
		tvDuration = (TextView) findViewById(R.id.tvDurationInvoice);//Delivery duration
		tvItemTitle = (TextView) findViewById(R.id.tvItemTitleInvoice);//item title
		tvPriceTitle = (TextView) findViewById(R.id.tvPriceTitleInvoice);//price title
		tvSubTotalTitle = (TextView) findViewById(R.id.tvSubTotalTextInvoice);//sub total title
		tvSubTotal = (TextView) findViewById(R.id.tvSubTotalPriceInvoice);//sub total price
		tvServiceTitleInvoice = (TextView) findViewById(R.id.tvServiceTitleInvoice);//service tax
		tvServicePriceInvoice = (TextView) findViewById(R.id.tvServicePriceInvoice);
		rlDeliveryCharge = (RelativeLayout) findViewById(R.id.rlDeliveryCharge);//Delivery charge layout
		tvDeliveryChargeTitle = (TextView) findViewById(R.id.tvDeliveryChargeTextInvoice);//Delivery charge title
		tvDeliveryCharge = (TextView) findViewById(R.id.tvDeliveryCgargePriceInvoice);//delivery charge price
		tvTipTitleInvoice = (TextView) findViewById(R.id.tvTipTitleInvoice);//Tip title
		tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);//Tip amount
		tvDiscountTitle = (TextView) findViewById(R.id.tvDiscountTextInvoice);//Discount title
		tvDiscount = (TextView) findViewById(R.id.tvDiscountPriceInvoice);//discount price
		tvTotalTitle = (TextView) findViewById(R.id.tvTotoalTitleInvoice);//total title
		tvTotal = (TextView) findViewById(R.id.tvTotalPriceInvoice);//total price
		tvTotalTitle = (TextView) findViewById(R.id.tvTotoalTitleInvoice);//total title
		tvTotal = (TextView) findViewById(R.id.tvTotalPriceInvoice);//total price
		rlTip = (RelativeLayout) findViewById(R.id.rlTip);//Tip layout
		tvTipTitleInvoice = (TextView) findViewById(R.id.tvTipTitleInvoice);//tip title
		tvTipInvoice = (TextView) findViewById(R.id.tvTipInvoice);//Tip price text view
		tvNotes = (TextView) findViewById(R.id.tvNotes);//instruction text view
		llBackBtnInvoice = (LinearLayout) findViewById(R.id.llBackBtnInvoice);//back btn layout
		rlAbarSignInvoice = (RelativeLayout) findViewById(R.id.rlAbarSignInvoice);//Add signature btn layout
		
		rlServiceTax = (RelativeLayout) findViewById(R.id.rlServiceTax);//service tax layout
		rlDiscountCell = (RelativeLayout) findViewById(R.id.rlDiscountCell);//discount layout
		rlFifthBlockInvoice = (RelativeLayout) findViewById(R.id.rlFifthBlockInvoice);
		rlSubTotal = (RelativeLayout) findViewById(R.id.rlSubTotal);
		
		llItemContainerInvoice = (LinearLayout) findViewById(R.id.llItemContainerInvoice);//Layout container of item dynamically added
		llNotes = (LinearLayout) findViewById(R.id.llNotes);//Notes layout
		
		//If booking is from my bookings history then back btn will enabled otherwise signature will shown
		if (isFrmMyBookingsHistory)
		{
			// Showing one button and hiding the other means exactly one of the two exits is
			// visible.
			llBackBtnInvoice.setVisibility(View.VISIBLE);
			rlAbarSignInvoice.setVisibility(View.GONE);
		}
		else
		{
			llBackBtnInvoice.setVisibility(View.GONE);
			rlAbarSignInvoice.setVisibility(View.VISIBLE);
		}
		
		//Finish the current activity
		llBackBtnInvoice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
				overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
			}
		});
		
		//Here we will take the signature from User
		rlAbarSignInvoice.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Passes the same Orderdata on, stores the signature flag and status "14" in the
				// session, and finishes this screen, so back from the signature screen does not
				// return here.
				Intent signIntent = new Intent(InvoiceActivity.this, SignatureActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("appointmentDetails", orderdata);
				signIntent.putExtras(bundle);
				sessionMgr.setIsSignatureTaken(true);
				sessionMgr.setDriverStatusOnBooking("14");
				finish();//Finishing current activity
				startActivity(signIntent);
				overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
			}
		});
		
		// Both inflaters come from the same system service; addAdOns fetches its own again before
		// each use.
		catInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		//Set the values to the views
		setValues();
		
	}
	
	/**
	 * This method will set the typeface.
	 */
	private void addTypeface()
	{
		// Only these fixed labels are styled here; the dynamic item rows set their own typeface
		// when they are inflated. Each entry must be a real view, because the loop calls
		// setTypeface on every one.
		TextView[] textViews = {tvTotalTitle, tvTotal, tvDeliveryCharge, tvDeliveryChargeTitle, tvDiscount,
				tvDiscountTitle, tvSubTotal, tvSubTotalTitle, tvPriceTitle, tvItemTitle, tvDuration, tvDeliveredAt, tvOrderedAt, tvDurationTitle, tvDeliveredAtTitle, tvOrderedAtTitle,
				tvJobId, tvOrderedbyTitle, tvOrderedByName, tvDeliveredByTitle, tvDeliveredBy, tvStoreAddressTitle,
				tvStoreName, tvStoreAddress,
				tvDeliveryAddressTitle, tvDeliveryAddress, tvServiceTitleInvoice, tvServicePriceInvoice, tvPaymentType};
		
		for (TextView tv : textViews)
		{
			tv.setTypeface(oswaldRegular);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	/**
	 * This method Check sane value will be used in the screen flow
	 */
	private boolean isValuesFetched()
	{
		// Checks device id, then session token, then current date, and returns false at the first
		// empty one; only the date case shows a toast.
		if (deviceId == null || "".equals(deviceId))
		{
			deviceId = "";
			Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
			return false;
		}
		else if (sessionTokenInvoiceAct == null || "".equals(sessionTokenInvoiceAct))
		{
			Utility.printLog("InvoiceAct isValuesFetched not found DeviceId: " + deviceId);
			return false;
		}
		else if (currentDate == null || "".equals(currentDate))
		{
			Toast.makeText(this, R.string.NoRegIdMsg, Toast.LENGTH_LONG).show();
			Utility.printLog("InvoiceAct isValuesFetched not found currentDate: " + currentDate);
			return false;
			
		}
		return true;
	}
	
	/**
	 * This method will set all value to text view and categories and sub category is added in the container
	 */
	
	private void setValues()
	{
		
		// The booking label comes from resources and the order sequence id is appended after ": ".
		tvJobId.setText(getResources().getString(R.string.bookingID) + ": " + orderdata.getOrderseqId());    //job id
		
		//payment type
		if (1 == orderdata.getPaymentType())
		{
			// Payment type 1 shows card; any other value, including 0, shows cash.
			tvPaymentType.setText(getResources().getString(R.string.card));
		}
		else
		{
			tvPaymentType.setText(getResources().getString(R.string.cash));
		}
		
		//ordered by
		tvOrderedByName.setText(orderdata.getCustomerName());
		
		//Delivered By
		tvDeliveredBy.setText(sessionMgr.getDriverFirstName());
		
		//Set Store name and address
		if (orderdata.getStoreName() != null && !orderdata.getStoreName().equals(""))
		{
			// An empty or missing store name hides the name view instead of showing a blank line.
			tvStoreName.setText(orderdata.getStoreName());
		}
		else
		{
			tvStoreName.setVisibility(View.GONE);
		}
		if (orderdata.getOrderType().equals("4")) //Shipping
		{
			// For order type "4" the store address is titled as the pickup address and the store
			// name is hidden even when it has a value.
			tvStoreAddressTitle.setText(getString(R.string.pickupAddressCaps));
			tvStoreName.setVisibility(View.GONE);
			rlSubTotal.setVisibility(View.GONE);
			
		}
		tvStoreAddress.setText(orderdata.getStoreaddress());
		
		//Set delivery address and comments
		if (orderdata.getAddress1() != null && !"".equals(orderdata.getAddress1()))
		{
			// Address2 is shown on a second line only when address1 has text; otherwise address1
			// alone is set and address2 is dropped.
			tvDeliveryAddress.setText(orderdata.getAddress1() + "\n" + orderdata.getAddress2());
		}
		else
		{
			tvDeliveryAddress.setText(orderdata.getAddress1());
		}
		
		if (!(orderdata.getComments() == null) && !orderdata.getComments().equals(""))
		{
			// The notes block stays at its layout visibility unless there are comments; the
			// scrolling movement method lets long notes scroll inside the TextView.
			llNotes.setVisibility(View.VISIBLE);
			tvNotes.setText(orderdata.getComments());
			tvNotes.setMovementMethod(new ScrollingMovementMethod());
		}
		
		//Set the ordered time,deliverd time and duration
		if (isFrmMyBookingsHistory)
		{
			// Dates must read "date time" with one space and a colon-separated time; the hour is
			// the first part of the second token.
			if (!"".equals(orderdata.getStartedDate().trim()))
			{
				String sTime = orderdata.getStartedDate().trim();
				String[] typeArray = sTime.split(" ");
				String time = typeArray[1];
				String h_mm_ss[] = time.split(":");
				int hr = Integer.parseInt(h_mm_ss[0]);
				// Hours above 12 drop by 12 and show as PM; other hours keep the raw text and show
				// as PM for 12 and AM below it. For example, "2024-01-01 14:05:00" gives "2:05 PM"
				// and "09:30:00" gives "09:30 AM".
				if (hr > 12)
				{
					tvOrderedAt.setText(String.valueOf(hr - 12) + ":" + h_mm_ss[1] + " PM");
				}
				else
				{
					tvOrderedAt.setText(h_mm_ss[0] + ":" + h_mm_ss[1] + (hr == 12 ? " PM" : " AM"));
				}
				
			}
			
			// Same 12-hour conversion as the start time, applied to the delivery date.
			if (!"".equals(orderdata.getDeliveredDate()))
			{
				String dTime = orderdata.getDeliveredDate().trim();
				String[] dTypeArray = dTime.split(" ");
				String dTime1 = dTypeArray[1];
				String h_mm_ssd[] = dTime1.split(":");
				int hr1 = Integer.parseInt(h_mm_ssd[0]);
				if (hr1 > 12)
				{
					tvDeliveredAt.setText(String.valueOf(hr1 - 12) + ":" + h_mm_ssd[1] + " PM");
				}
				else
				{
					tvDeliveredAt.setText(h_mm_ssd[0] + ":" + h_mm_ssd[1] + (hr1 == 12 ? " PM" : " AM"));
				}
			}
			
			// In history mode the duration runs from the order's start date to its delivery date.
			temp = calculateTimeDifference(orderdata.getStartedDate().trim(),
					orderdata.getDeliveredDate().trim());
			
		}
		else
		{
			// In live mode the start time is the job accepted time stored in the session; a badly
			// formed value is caught and logged, leaving the ordered time unset.
			if (!(sessionMgr.getJobAcceptedTime() == null) && !"".equals(sessionMgr.getJobAcceptedTime().trim()))
			{
				try
				{
					String bTime = sessionMgr.getJobAcceptedTime();  //yyyy-MM-dd HH:mm:ss
					String[] sTypeArray = bTime.split(" ");
					String sTime = sTypeArray[1];
					String h_mm_sStart[] = sTime.split(":");
					int hr = Integer.parseInt(h_mm_sStart[0]);
					if (hr > 12)
					{
						tvOrderedAt.setText(String.valueOf(hr - 12) + ":" + h_mm_sStart[1] + " PM");
					}
					else
					{
						tvOrderedAt.setText(h_mm_sStart[0] + ":" + h_mm_sStart[1] + (hr == 12 ? " PM" : " AM"));
					}
				}
				catch (Exception e)
				{
					Log.d("DeviceChanged", "setValues: " + e);
				}
			}
			
			// The end time is the current GMT time from Utility, converted to 12-hour text in the
			// same way.
			if (!"".equals(Utility.getCurrentGmtTime()))
			{
				String eTime = Utility.getCurrentGmtTime().trim();
				String[] eTypeArray = eTime.split(" ");
				String eTime1 = eTypeArray[1];
				String h_mm_sEnd[] = eTime1.split(":");
				int hr1 = Integer.parseInt(h_mm_sEnd[0]);
				if (hr1 > 12)
				{
					tvDeliveredAt.setText(String.valueOf(hr1 - 12) + ":" + h_mm_sEnd[1] + " PM");
				}
				else
				{
					tvDeliveredAt.setText(h_mm_sEnd[0] + ":" + h_mm_sEnd[1] + (hr1 == 12 ? " PM" : " AM"));
				}
			}
			
			// The live duration runs from the accepted time to now, in the same yyyy-MM-dd
			// HH:mm:ss form that calculateTimeDifference parses.
			temp = calculateTimeDifference(sessionMgr.getJobAcceptedTime().trim(), Utility.getCurrentGmtTime().trim());
			
		}
		
		Log.i("InvoiceAct", "getAppointmentDetailsHandler temp: " + temp);
		// The duration must be shown here, before addCategoryItem and the price steps below
		// overwrite temp.
		tvDuration.setText(temp);
		
		//For Shipping
		Log.d("Dispatch", "setValues: " + orderdata.getOrderType());
		if (!(orderdata.getOrderType().equals("4")))
		{
			//Add the item to the container
			if (!(orderdata.getMenu() == null) && orderdata.getMenu().size() > 0)
			{
				// Each menu entry becomes one item row followed by its add-on rows, in list order;
				// an empty or null menu adds nothing.
				for (int i = 0; i < orderdata.getMenu().size(); i++)
				{
					addCategoryItem(orderdata.getMenu().get(i));
				}
			}
		}
		else
		{  //for shipping, invoice with item image
			// Order type "4" hides the fifth block and shows one inflated cell with item name,
			// description and image instead of menu rows.
			rlFifthBlockInvoice.setVisibility(View.GONE);
			View catCell = catInflater.inflate(R.layout.order_shipping, null);
			final TextView tvItemName = (TextView) catCell.findViewById(R.id.tvItemName);
			TextView tvItemDescription = (TextView) catCell.findViewById(R.id.tvItemDescription);
			ImageView ivItem = (ImageView) catCell.findViewById(R.id.ivItem);
			CardView cvItemImage = (CardView) catCell.findViewById(R.id.cvItemImage);
			final ProgressBar pBarImageView = (ProgressBar) catCell.findViewById(R.id.pBarImageView);
			// The spinner is tinted by multiplying its drawable with the fixed color and stays
			// visible until Glide reports a result.
			pBarImageView.getIndeterminateDrawable().setColorFilter(Color.parseColor("#415CAA"),
					PorterDuff.Mode.MULTIPLY);//change progress color
			if (!(orderdata.getItemName() == null) && !orderdata.getItemName().equals(""))
			{
				tvItemName.setText(orderdata.getItemName());  //item name
			}
			if (!(orderdata.getItemDescription() == null) && !orderdata.getItemDescription().equals(""))
			{
				tvItemDescription.setText(orderdata.getItemDescription());
			}  //item description
			else
			{
				tvItemDescription.setVisibility(View.GONE);
			}
			// A missing or empty item image hides the image card.
			if (orderdata.getItemImage() == null || orderdata.getItemImage().equals(""))
				cvItemImage.setVisibility(View.GONE);
			else
				Glide.with(this)
						.load(orderdata.getItemImage())
						.error(R.drawable.ic_media_video_poster)
						.bitmapTransform(new RoundedCornersTransformation(this, 5, 0))
						.listener(new RequestListener<String, GlideDrawable>()
						{
							@Override
							public boolean onException(Exception e, String model, Target<GlideDrawable> target,
									boolean isFirstResource)
							{
								// A failed load hides the spinner; Glide then shows the error
								// drawable.
								pBarImageView.setVisibility(View.GONE);
								// Returning false lets Glide go on with its own handling of the
								// result or error drawable.
								return false;
							}
							
							@Override
							public boolean onResourceReady(GlideDrawable resource, String model,
									Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource)
							{
								pBarImageView.setVisibility(View.GONE);
								return false;
							}
						})
						.into(ivItem);
			// The shipping cell is added to the same container the menu rows use.
			llItemContainerInvoice.addView(catCell);
		}
		//calculate total as per shipping or delivery
		temp = Utility.getFormattedPrice(String.valueOf(orderdata.getSubtotal_amount()));
		tvSubTotal.setText("$" + temp);
		total += Double.parseDouble(temp);
		if (!(orderdata.getFreeDeliveryflag() == null) && orderdata.getFreeDeliveryflag().equals("1"))
		{
			// When the free delivery flag is "1", the row shows $0.00 and nothing is added to the
			// total, whatever the delivery charge is.
			rlDeliveryCharge.setVisibility(View.VISIBLE);
			tvDeliveryCharge.setText("$0.00");
		}
		else if (!(orderdata.getDeliverycharge() == null) && !"".equals(orderdata.getDeliverycharge())
				&& !"NaN".equals(orderdata.getDeliverycharge()))
		{
			// Only these four spellings count as zero and hide the row; any other value, such as
			// "0.000", is formatted, shown and added.
			if (orderdata.getDeliverycharge().equals("0")
					|| orderdata.getDeliverycharge().equals("0.00")
					|| orderdata.getDeliverycharge().equals("0.0")
					|| orderdata.getDeliverycharge().equals("00"))
			{
				rlDeliveryCharge.setVisibility(View.GONE);
			}
			else
			{
				// "NaN" and empty strings were filtered above, so only a real charge reaches the
				// formatter here.
				temp = Utility.getFormattedPrice(orderdata.getDeliverycharge());
				tvDeliveryCharge.setText("$" + temp);
				total += Double.parseDouble(temp);
			}
		}
		else
		{
			rlDeliveryCharge.setVisibility(View.GONE);
		}
		
		// Service charge follows the same rules: missing, empty or a listed zero spelling hides
		// the row, anything else is shown and added.
		if (!(orderdata.getServicecharge() == null) && !"".equals(orderdata.getServicecharge()))
		{
			if (orderdata.getServicecharge().equals("0")
					|| orderdata.getServicecharge().equals("0.00")
					|| orderdata.getServicecharge().equals("0.0")
					|| orderdata.getServicecharge().equals("00"))
			{
				rlServiceTax.setVisibility(View.GONE);
				
			}
			else
			{
				temp = Utility.getFormattedPrice(orderdata.getServicecharge());
				tvServicePriceInvoice.setText("$" + temp);
				total += Double.parseDouble(temp);
			}
		}
		else
		{
			rlServiceTax.setVisibility(View.GONE);
		}
		
		// Tip follows the same rules as the service charge and is the last amount added before the
		// total is shown.
		if (!(orderdata.getTip_amount() == null) && !"".equals(orderdata.getTip_amount()))
		{
			
			if (orderdata.getTip_amount().equals("0")
					|| orderdata.getTip_amount().equals("0.00")
					|| orderdata.getTip_amount().equals("0.0")
					|| orderdata.getTip_amount().equals("00"))
			{
				rlTip.setVisibility(View.GONE);
			}
			else
			{
				temp = Utility.getFormattedPrice(orderdata.getTip_amount());
				tvTipInvoice.setText("$" + temp);
				total += Double.parseDouble(temp);
			}
			
		}
		else
		{
			rlTip.setVisibility(View.GONE);
		}
		// Example: subtotal 12.5, delivery charge "3", no service charge and tip "2" give total
		// 17.5 before formatting. The discount row is not added here.
		tvTotal.setText("$" + Utility.getFormattedPrice(String.valueOf(total)));
		
	}
	
	/**
	 * Field initializers run when the object is built, before onCreate, so total is 0.0 when
	 * setValues starts adding to it.
	 */
	double total = 0.0;
	
	/**
	 * This method will add dynamically category item to the item container.
	 *
	 * @param catDtls menu item to add
	 */
	private void addCategoryItem(final Menu catDtls)
	{
		// Each menu entry gets its own inflated row, so the unit price in temp is read before it
		// is replaced with the line price.
		final View catCell = catInflater.inflate(R.layout.activity_invoice_item_cell, null);
		TextView tvCatNameInvoice = (TextView) catCell.findViewById(R.id.tvItemNameInvoice);
		tvCatNameInvoice.setTypeface(oswaldRegular);
		TextView tvCatPriceInvoice = (TextView) catCell.findViewById(R.id.tvItemPriceInvoice);
		tvCatPriceInvoice.setTypeface(oswaldRegular);
		temp = Utility.getFormattedPrice(catDtls.getPortionPrice().trim());
		
		// A missing or empty quantity counts as 1; a non-numeric one makes parseInt throw.
		int portionQty = 1;
		
		if (!(catDtls.getPortionQuantity() == null) && !"".equals(catDtls.getPortionQuantity()))
		{
			portionQty = Integer.parseInt(catDtls.getPortionQuantity());
		}
		// The portion title goes in brackets only when it is non-blank and differs from the item
		// name. Example: "Pizza 2x4.50 (Large)".
		if (catDtls.getPortionTitle() != null)
		{
			if (!"".equals(catDtls.getPortionTitle().trim())
					&& !catDtls.getItemName().trim().equals(catDtls.getPortionTitle().trim()))
			{
				tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp + " ("
						+ catDtls.getPortionTitle() + ")");
			}
			else
			{
				tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
			}
		}
		else
		{
			tvCatNameInvoice.setText(catDtls.getItemName() + " " + portionQty + "x" + temp);
		}
		
		// Line price is quantity times unit price. Example: 2 × 4.50 = 9.0, which is then
		// formatted for display.
		temp = String.valueOf(portionQty * Double.parseDouble(temp));
		temp = Utility.getFormattedPrice(temp);
		tvCatPriceInvoice.setText("$" + temp);
		llItemContainerInvoice.addView(catCell);
		
		// Add-ons use the parent's quantity, so each add-on line is multiplied by the same portion
		// count.
		if (!(catDtls.getAddOns() == null))
		{
			for (int j = 0; j < catDtls.getAddOns().size(); j++)
			{
				addAdOns(catDtls.getAddOns().get(j), portionQty);
			}
		}
		
	}
	
	/**
	 * Add Addon item for the menu.
	 *
	 * @param subcatDtls AddOn reference
	 * @param portionQty quantity of the parent menu item
	 */
	private void addAdOns(AddOn subcatDtls, int portionQty)
	{
		// Add-on rows reuse the item cell layout but use darker gray text to set them apart from
		// their parent item.
		subcatInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View subcatCell = subcatInflater.inflate(R.layout.activity_invoice_item_cell, null);
		TextView tvsubCatNameInvoice = (TextView) subcatCell.findViewById(R.id.tvItemNameInvoice);
		tvsubCatNameInvoice.setTypeface(oswaldRegular);
		tvsubCatNameInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
		TextView tvsubCatPriceInvoice = (TextView) subcatCell.findViewById(R.id.tvItemPriceInvoice);
		tvsubCatPriceInvoice.setTypeface(oswaldRegular);
		tvsubCatPriceInvoice.setTextColor(getResources().getColor(R.color.caldroid_darker_gray));
		
		temp = Utility.getFormattedPrice(subcatDtls.getPrice());
		
		// Example: title "Cheese", quantity 2 and price 1.00 read "Cheese 2x1.00" and show 2 ×
		// 1.00 = 2.0, formatted.
		tvsubCatNameInvoice.setText(subcatDtls.getTitle() + " " + portionQty + "x" + temp);
		
		temp = String.valueOf(portionQty * Double.parseDouble(temp));
		temp = Utility.getFormattedPrice(temp);
		tvsubCatPriceInvoice.setText("$" + temp);
		llItemContainerInvoice.addView(subcatCell);
	}
	
	/**
	 * This method calculate the Time difference between appointed time and end time.
	 *
	 * @param apt_Date_time   start time in yyyy-MM-dd HH:mm:ss format
	 * @param dlvry_date_time end time in yyyy-MM-dd HH:mm:ss format
	 * @return formatted duration, or an empty string if a date cannot be parsed
	 */
	private String calculateTimeDifference(String apt_Date_time, String dlvry_date_time)
	{
		// Both dates are parsed in the same format and time zone, so their difference in
		// milliseconds is the elapsed time.
		String duration = "";
		Date dAppDate = null, dDeliveredDate = null;
		long timeDiffInMilli = -1;
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try
		{
			dAppDate = simpleDateFormat.parse(apt_Date_time);
			dDeliveredDate = simpleDateFormat.parse(dlvry_date_time);
			
			timeDiffInMilli = dDeliveredDate.getTime() - dAppDate.getTime();
			Utility.printLog("InvoiceAct calculateTimeDifference timeDiffInMilli " + timeDiffInMilli);
			
			// Milliseconds become whole seconds before formatting. Example: 10:00:00 to 10:45:30
			// is 2730000 ms, so 2730 s.
			int diffInS = (int) (timeDiffInMilli / (1000L));
			duration = Utility.getDurationString(diffInS);
			
			Utility.printLog("InvoiceAct calculateTimeDifference duration " + duration);
			
		}
		catch (ParseException e)
		{
			// If either date fails to parse, duration stays empty and the duration view shows
			// nothing.
			e.printStackTrace();
		}
		
		return duration;
	}
	
	/**
	 * Back is only allowed when the screen was opened from the bookings history.
	 */
	@Override
	public void onBackPressed()
	{
		// When not opened from history, the back key does nothing, so the signature button and the
		// receiver's dialogs are the ways off this screen.
		if (isFrmMyBookingsHistory)
			super.onBackPressed();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (receiver != null)
		{
			// Pairs with the registration in onCreate, so no broadcast reaches the receiver after
			// the activity is gone.
			unregisterReceiver(receiver);
		}
	}
}

/*
 * Drives the slide-out form on which a user writes and posts a question, and keeps the draft in
 * instance fields until it is sent or dropped. The picker screens for image, map location, tags
 * and expiration date are started for a result, and the host activity must pass their results to
 * onActivityResult, which fills the draft and tints or relabels the matching button. The spinner
 * listener and checkAttachedLocation turn preferences, the current fix or the attached location
 * into the availability address. postQuestion checks the draft, builds a Question and sends it,
 * and closeDrawer resets every draft field and widget. The host activity must be Main, since it is
 * cast to Main to stop and start the shake listener and to refresh the main list.
 */
package market.global.mind.ui.delegates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SlidingDrawer;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import market.global.mind.Main;
import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.Utils.DefaultConsumer;
import market.global.mind.data.Locator;
import market.global.mind.data.ServerCommunication;
import market.global.mind.model.BaseModel;
import market.global.mind.model.Question;
import market.global.mind.ui.Map;
import market.global.mind.ui.MyDatePicker;
import market.global.mind.ui.Tags;

public class NewQuestionDelegate {
	
	/**
	 * Request codes tell onActivityResult which picker returned; for any other code it returns
	 * false, so the host can handle that result itself.
	 */
	public static final int GALLERY_REQUEST = 1000;
	public static final int MAPS_REQUEST = 1001;
	public static final int TAGS_REQUEST = 1002;
	public static final int DATE_REQUEST = 1003;
	
	
	private Activity activity;
	
	private ImageButton newQuestion;
	private SlidingDrawer newQuestionDrawer;
	private Spinner geoValidity;
	private EditText subject, description;
	private Button send, tags, exparationDate;
	private ImageButton gallery;
	private ImageButton location;
	private CheckBox anonymous;
	/**
	 * imageURL holds the file path read from the media DATA column, and imageMIME holds its type;
	 * both stay null while no image is attached.
	 */
	private String imageURL, imageMIME;
	private String tag1, tag2, tag3;
	private Date eDate;
	/**
	 * A null availability means no geographic scope, which matches spinner position 0.
	 */
	private Address availability;
	/**
	 * Set from the map picker, or taken from the picked image's latitude and longitude when
	 * nothing is attached yet.
	 */
	private Location locationAttachement;
	
	/**
	 * The activity title saved when the drawer opens, so closeDrawer can put it back.
	 */
	private String title = "";
	
	/**
	 * Returns true only for the four picker request codes. In each branch a cancelled result or
	 * null data clears that part of the draft and its button state.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = false;
		
		if (requestCode == GALLERY_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri selectedImage = data.getData();
				// The column order matters: the code below reads them by index, 0 path, 1
				// latitude, 2 longitude, 3 size, 4 MIME type.
				String[] filePathColumn = {MediaStore.Images.Media.DATA,
										   MediaStore.Images.Media.LATITUDE,
										   MediaStore.Images.Media.LONGITUDE,
										   MediaStore.Images.Media.SIZE,
										   MediaStore.Images.Media.MIME_TYPE};
		 
		        Cursor cursor = activity.managedQuery(selectedImage, filePathColumn, null, null, null);
		        
				if (cursor.moveToFirst()) {
					// Only these four MIME types are accepted. A rejected file leaves any image
					// attached earlier in place.
					if ("image/jpeg".equals(cursor.getString(4)) || "image/gif".equals(cursor.getString(4))
							|| "image/bmp".equals(cursor.getString(4)) || "image/png".equals(cursor.getString(4))){
						// The limit is 500 * 1024 = 512000 bytes, so a file of 512001 bytes is
						// refused with the size message.
						if (cursor.getLong(3) <= 500 * 1024) {
				        	imageURL = cursor.getString(0);
				        	imageMIME = cursor.getString(4);
				        	gallery.setColorFilter(BaseModel.HIGH_QUALITY, PorterDuff.Mode.SRC_ATOP);
				        	
				        	String lat = cursor.getString(1);
				        	String lon = cursor.getString(2);
				        	// The image's coordinates are used only when both are present and no
				        	// location is attached yet, so a point chosen on the map is never
				        	// replaced. Concatenated, "1" + "2" passes the length check, while ""
				        	// + "5" does not.
				        	if (lat != null && lon != null &&
				        		(lat + lon).length() > 1 && locationAttachement == null) {
				        		locationAttachement = new Location("network");				        		
				        		locationAttachement.setLatitude(new Double(lat));
				        		locationAttachement.setLongitude(new Double(lon));
				        		Utils.errorMessage.setText("Image location also attached");
				        		Utils.errorMessage.show();
				        		
				        		location.setColorFilter(BaseModel.HIGH_QUALITY, PorterDuff.Mode.SRC_ATOP);
				        	}
						}
						else {
							Utils.errorMessage.setText("File is to large (maximum 500KB)" );
							Utils.errorMessage.show();
						}
				
					}
					else {
						Utils.errorMessage.setText("Unsupported file type" );
						Utils.errorMessage.show();
					}
				} 
				else {
					Utils.errorMessage.setText("Can not load image" );
					Utils.errorMessage.show();
				}

				// The cursor is closed on every branch once the query has run, including the
				// rejected-type and too-large cases. The activity stops managing it first, so a
				// restart does not query the closed cursor again.
				activity.stopManagingCursor(cursor);
				cursor.close();
			}
			else {
				// Cancelling the gallery also drops an image that was attached before.
				imageURL = null;
				imageMIME = null;
				gallery.setColorFilter(null);
			}
			
			result = true;
		}
		else
		if (requestCode == TAGS_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				tag1 = data.getStringExtra("_TAG1");
				tag2 = data.getStringExtra("_TAG2");
				tag3 = data.getStringExtra("_TAG3");
				
				// Builds the button label from the tags that are set, with an empty first tag
				// showing "No tags set"; tag1 "a", tag2 "" and tag3 "c" give "a | c".
				String temp = "".equals(tag1)?"No tags set":tag1;
				temp += "".equals(tag2)?"":" | " + tag2;
				temp += "".equals(tag3)?"":" | " + tag3;
				
				tags.setText(temp);
				
			}
			else {
				tag1 = tag2 = tag3 = null;
				
				tags.setText("No tags set");
			} 
			
			result = true;
		}
		else
		if (requestCode == DATE_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				// If an extra is missing, the defaults 1901, 1, 1 are used.
				int y = data.getIntExtra("_Y", 1901);
				int m = data.getIntExtra("_M", 1) ;
			    int d = data.getIntExtra("_D", 1);
			    
				// The deprecated Date constructor takes years since 1900 and a zero-based month,
				// which matches the _M extra sent from getMonth() when the picker is opened; _M 0
				// means January.
				eDate = new Date(y - 1900, m, d);
				Date today = new Date();
			    
				// The date is compared with today at midnight, so today itself is accepted and
				// only earlier days are turned down.
				if (eDate.before(new Date(today.getYear(), today.getMonth(), today.getDate()))) {
			    	eDate = null;
			    	exparationDate.setText("No expiration date");
				}
				
				if (eDate != null) {
					exparationDate.setText(Utils.formatDate(eDate));
				}
			}
			else {
				eDate = null;
				exparationDate.setText("No expiration date");
			}
			
			result = true;
		}
		else
		if (requestCode == MAPS_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null) {
		    	double lat = data.getDoubleExtra("_LAT", -1);
		    	double lng = data.getDoubleExtra("_LNG", -1);
		    	
		    	if (lat != -1 && lng != -1) {
		    		locationAttachement =new Location("network");
		    		locationAttachement.setLatitude(lat);
		    		locationAttachement.setLongitude(lng);
		    		
		    		location.setColorFilter(BaseModel.HIGH_QUALITY, PorterDuff.Mode.SRC_ATOP);
		    		
		    		// Position 4 takes availability from the attached location, so it is worked
		    		// out again whenever the attachment changes.
		    		if (geoValidity.getSelectedItemPosition() == 4) {
		    			checkAttachedLocation();
		    		}
		    	}
		    	else {
		    		locationAttachement = null;
		    		location.setColorFilter(null);
		    	}
			}
			else {
				locationAttachement = null;
				location.setColorFilter(null);				
			}
			
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Takes the back key only while the drawer is open, closing it and throwing away the draft;
	 * otherwise it returns false so the activity handles the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean result = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK && newQuestionDrawer.isOpened()) {
			closeDrawer();
			
			result = true;
		}
		
		return result;
	}
	
	public boolean isActive() {
		return newQuestionDrawer.isOpened();
	}
	
	/**
	 * Must run after the activity's layout is set, because every widget is looked up by id in that
	 * layout.
	 */
	public NewQuestionDelegate(Activity activity) {
		this.activity = activity;
		
		newQuestion = (ImageButton)activity.findViewById(R.id.newQuestionMib);
		newQuestionDrawer = (SlidingDrawer) activity.findViewById(R.id.newQuestionMsd);
		subject = (EditText) activity.findViewById(R.id.questionNQet);
		send = (Button) activity.findViewById(R.id.sendNQb);
		description = (EditText) activity.findViewById(R.id.detailsNQet);
		gallery = (ImageButton) activity.findViewById(R.id.galleryNQb);
		location = (ImageButton) activity.findViewById(R.id.locationNQb);
		tags = (Button) activity.findViewById(R.id.tagsNQb);
		exparationDate = (Button) activity.findViewById(R.id.dateNQb);
		geoValidity = (Spinner) activity.findViewById(R.id.geoValidityNQs);
		anonymous = (CheckBox) activity.findViewById(R.id.anonymousNQcb);
		
		newQuestion.setOnClickListener(writeNewQuestion);
		newQuestion.setOnFocusChangeListener(tabFocus);
		
		send.setOnClickListener(postQuestion);
		
		gallery.setOnClickListener(openGallery);
		location.setOnClickListener(openLocation);
		
		tags.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(activity.getBaseContext(), Tags.class);
				activity.startActivityForResult(i, TAGS_REQUEST);
			}
			
		});
		
		exparationDate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the picker on the current expiration date, or on today if none is set,
				// using the same year and zero-based month encoding that onActivityResult reads.
				Intent i = new Intent(activity.getApplicationContext(), MyDatePicker.class);
				if (eDate != null) {
					i.putExtra("_Y", eDate.getYear() + 1900);
					i.putExtra("_M", eDate.getMonth());
					i.putExtra("_D", eDate.getDate());				
				}
				else {
					Date d = new Date();
					i.putExtra("_Y", d.getYear() + 1900);
					i.putExtra("_M", d.getMonth());		
					i.putExtra("_D", d.getDate());				
				}
				
				activity.startActivityForResult(i, DATE_REQUEST);
			}
			
		});
		
		// Spinner positions: 0 none, 1 country from preferences, 2 city and country from
		// preferences, 3 reverse-geocoded current location, 4 attached location. Every failure,
		// and any other position, clears availability and selects 0 again.
		geoValidity.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position == 1) {
					if (Utils.getCountry().length() == 0) {
						availability = null;
						geoValidity.setSelection(0);		
						
						Utils.errorMessage.setText("You haven't set your country in preferences");
						Utils.errorMessage.show();
					}
					else {
						// For a country-wide scope the locality is set to an empty string, as
						// opposed to position 2, which also fills it with the city.
						availability = new Address(Locale.getDefault());
						availability.setCountryName(Utils.getCountry());
						availability.setLocality("");
					}
				}
				else if (position == 2) {
					if (Utils.getCity().length() == 0) {
						availability = null;
						geoValidity.setSelection(0);		
						
						Utils.errorMessage.setText("You haven't set your city in preferences");
						Utils.errorMessage.show();
					}
					else {
						availability = new Address(Locale.getDefault());
						availability.setCountryName(Utils.getCountry());
						availability.setLocality(Utils.getCity());
					}					
				}
				else if (position == 3) { 
					Location l = Locator.getSharedInstance(null).getCurrentLocation();
					if (l != null) {
						Geocoder geoCoder = new Geocoder(activity, Locale.getDefault());
					    try {
					        List<Address> addresses = geoCoder.getFromLocation(l.getLatitude(), 
					        													l.getLongitude(), 1);

					        // An empty geocoder result is thrown as IOException so that one catch
					        // block handles both failures.
					        if (addresses.size() == 0) {
					        	throw new IOException();
					        }

					        availability = addresses.get(0);
					        
					        Utils.errorMessage.setText("Setting availability to: " + 
							        					availability.getLocality() + ", " + 
							        					availability.getCountryName());
					        Utils.errorMessage.show();
					    }
					    catch(IOException e) {
					    	availability = null;
					    	
							geoValidity.setSelection(0);
					    	
					    	Utils.errorMessage.setText("Can't retrieve address from your current location");
					    	Utils.errorMessage.show();
				    	}
					}
					else { 
						availability = null;
						
						geoValidity.setSelection(0);
				    	
				    	Utils.errorMessage.setText("Can't retrieve your current location");
				    	Utils.errorMessage.show();
					}
				}
				else
				if (position == 4) {
					checkAttachedLocation();
				}
				else {
					availability = null;
					geoValidity.setSelection(0);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				geoValidity.setSelection(0);				
			}
			
		});
	}
	
	/**
	 * Saves the title before replacing it and stops the shake listener, which closeDrawer starts
	 * again.
	 */
	private OnClickListener writeNewQuestion = new OnClickListener() {

		@Override
		public void onClick(View v) {
			title = activity.getTitle().toString(); 
			activity.setTitle("New question");
			
			((Main)activity).stopShakeListener();
			
			newQuestionDrawer.animateOpen();
			subject.requestFocusFromTouch();
		}
		
	};
	
	private OnClickListener postQuestion = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Checks run in order: first a non-empty subject, then at least one non-empty tag.
			// Each failure shows a message and moves focus to the missing field.
			if (subject.getText().length() == 0) {
				Utils.errorMessage.setText("Please enter your short question");
				Utils.errorMessage.show();
				
				subject.requestFocusFromTouch();
			}
			else {				
				// Keeps the tags that are not null and not empty, in order; tag1 "x", tag2 "" and
				// tag3 "y" give ["x", "y"].
				ArrayList<String> tags = new ArrayList<String>();
				if (tag1 != null && !"".equals(tag1))
					tags.add(tag1);
				if (tag2 != null && !"".equals(tag2))
					tags.add(tag2);
				if (tag3 != null && !"".equals(tag3))
					tags.add(tag3);
				
				if (tags.size() == 0) {
					Utils.errorMessage.setText("Please provide at least one tag for your question");
					Utils.errorMessage.show();
					
					NewQuestionDelegate.this.tags.requestFocusFromTouch();
				}
				else {
					// Send stays disabled until the server answers, which blocks double
					// posting.
					v.setClickable(false);
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(
							Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(subject.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(description.getWindowToken(), 0);
						
					Question q = new Question();
					q.setCaption(subject.getText().toString());
					q.setDetails(description.getText().toString());
					q.setTags(tags.toArray(new String[tags.size()]));
					q.setExpirationDate(eDate);
					q.setAvailability(availability);
					q.setImageURL(imageURL);
					q.setMime(imageMIME);
					q.setLocation(locationAttachement);
					
					// The callback is stored before postQuestion is called. On success it closes
					// the drawer, which clears the draft, makes Send clickable again and refreshes
					// the main list. On error it makes Send clickable again and hands over to the
					// default handling.
					Utils.hackConsumer = new DefaultConsumer() {
	
						@Override
						protected void statusOK() {
							closeDrawer();
							
							v.setClickable(true);
							
							((Main)activity).getMainListDelegate().getAdapter().getProvider().refresh();
						}
						
						@Override
						public void serviceError(Exception e, long requestId) {
							v.setClickable(true);
							super.serviceError(e, requestId);
						}
						
					};
					
					ServerCommunication.postQuestion(q, anonymous.isChecked());
				}
			}
			
		}
		
	};
	
	private OnClickListener openGallery = new OnClickListener() {

		@Override
		public void onClick(View v) {
	        Intent i = new Intent(Intent.ACTION_PICK);
		    // The picker is asked for image/png, but onActivityResult still checks the MIME type
		    // of whatever comes back.
		    i.setDataAndType(Uri.EMPTY, "image/png");
		    activity.startActivityForResult(i , GALLERY_REQUEST);
		}
		
	};
	
	private OnClickListener openLocation = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The map opens at the attached location if there is one, or else at the current fix;
			// with neither, no coordinates are passed.
			Intent i = new Intent(v.getContext(), Map.class);
			if (locationAttachement != null) {
				i.putExtra("_LAT", locationAttachement.getLatitude());
				i.putExtra("_LNG", locationAttachement.getLongitude());
			}
			else
			if (Locator.getSharedInstance(null).getCurrentLocation() != null) {
				i.putExtra("_LAT", Locator.getSharedInstance(null).getCurrentLocation().getLatitude());
				i.putExtra("_LNG", Locator.getSharedInstance(null).getCurrentLocation().getLongitude());				
			}
			
			activity.startActivityForResult(i , MAPS_REQUEST);
		}
		
	};
	
	/**
	 * Tints the new-question button while it has focus and removes the tint when focus leaves.
	 */
	private OnFocusChangeListener tabFocus = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				((ImageButton)v).setColorFilter(MainTabBarDelegate.focusTabColor, PorterDuff.Mode.SRC_ATOP);
			}
			else {
				((ImageButton)v).setColorFilter(null);
			}
		}
		
	};
	
	/**
	 * Puts the form back in its empty state: text, tags, date, scope, image and location are
	 * cleared, the anonymous box is unchecked, the shake listener runs again and the saved title
	 * returns. It is called after a successful post and on back.
	 */
	private void closeDrawer() {
		((Main)activity).startShakeListener();
		
		subject.setText("");
		description.setText("");
		
		tag1 = tag2 =tag3 = null;
		tags.setText("No tags set");
		
		eDate = null;
		exparationDate.setText("No expiration date");
		
		availability = null;
		geoValidity.setSelection(0);
		
		imageURL = null;
		imageMIME = null;
		gallery.setColorFilter(null);		
		locationAttachement = null;
		location.setColorFilter(null);		
		
		newQuestionDrawer.animateClose();
		newQuestion.requestFocusFromTouch();
		anonymous.setChecked(false);
		
		activity.setTitle(title);
	}
	
	/**
	 * Reverse-geocodes the attached location and uses the first address as availability. A missing
	 * attachment, no result or an address without a country clears availability and selects 0
	 * again.
	 */
	private void checkAttachedLocation() {
		Location l = locationAttachement;
		if (l != null) {
	    	Geocoder geoCoder = new Geocoder(activity, Locale.getDefault());
		    try {
		        List<Address> addresses = geoCoder.getFromLocation(l.getLatitude(), 
		        													l.getLongitude(), 1);
		        
		        if (addresses.size() == 0) {
		        	throw new IOException();
		        }
		        
		        availability = addresses.get(0);
		        
		        // A country name is required and a locality is optional; with locality null and
		        // country "X" the message reads "Setting availability to: X".
		        if (availability.getCountryName() == null) {
		        	throw new IOException();
		        }
		        
		        Utils.errorMessage.setText("Setting availability to: " + 
			        		(availability.getLocality() == null?"":
			        					availability.getLocality() + ", ") + 
				        					availability.getCountryName());
				Utils.errorMessage.show();
		    }
		    catch (IOException e) {
		    	availability = null;
		    	
		    	geoValidity.setSelection(0);
		    	
		    	Utils.errorMessage.setText("Can't retrieve address from your attached location");
		    	Utils.errorMessage.show();
		    }
	    }
	    else {
	    	availability = null;
	    	
	    	geoValidity.setSelection(0);
	    	
	    	Utils.errorMessage.setText("Please attach location first");
	    	Utils.errorMessage.show();						
	    }
	}
}

/*
 * Lists six fixed settings rows and lets the user view or change each one. The adapter builds each
 * row's text on demand from Utils getters, so notifyDataSetChanged after a setter redraws the
 * current values. For quality and location, the new values are saved only in the statusOK of a
 * Utils.hackConsumer installed just before the ServerCommunication call. The sync period is stored
 * at once. Nickname and location are edited in activities started for a result. RESET asks for
 * confirmation, then finishes with RESULT_OK for the caller to act on.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.ServerCommunication;

public class Settings extends Activity {
	private ListView lista;
	private Button reset;

	//Konstanti za prospesuvanje na podatoci od aktivitet
	protected static final int REQUEST_LOCATION = 4001;
	protected static final int REQUEST_NICKNAME = 4002;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Setup UI
		Utils.init(getApplicationContext());
		
		lista = (ListView) findViewById(R.id.setLista);
		reset = (Button) findViewById(R.id.reset);
		reset.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
				 
				builder.setTitle("Attention");
				builder.setMessage("You are about to clear all of the application's settings. This would require you to reconfirm your identity");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 // RESULT_OK is the only result this screen sets; leaving by Back keeps the
					 // default RESULT_CANCELED, so the caller can tell a confirmed reset apart.
					 setResult(RESULT_OK);
					 dialog.cancel();
				     finish();
				 }
				}).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
				    dialog.cancel();
				 }
				});
				 
				AlertDialog errorDialog = builder.create();
				errorDialog.show();		
				
			}
		});

		//Sozdava lista so sekoi predmet 
		lista.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				// Fixed count; it must match the cases 0 to 5 in getView and onItemClick.
				return 6;
			}

			@Override
			public Object getItem(int position) {
				// Rows are identified by position only, so getItem has nothing to return.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = convertView;
				
				// A convertView is reused only if it is a SetCell.
				if (cell == null || !(cell instanceof SetCell)) 
					cell = new SetCell(parent.getContext());
				
				String title = "";
				String desc = "";
				switch (position) {
					case 0:
						title = "E-mail address";
						// An empty username shows "none"; otherwise the row shows the username
						// with "@gmail.com" appended.
						if ("".equals(Utils.getUsername())) 
							desc = "none" ;
						else
							desc = Utils.getUsername() + "@gmail.com" ;  
						break;
					case 1:
						title = "Nickname";
						if ("".equals(Utils.getNickname())) 
							desc = "none" ;
						else
							desc = Utils.getNickname();
						break;							
					case 2:
						title = "Location";
						// Location counts as unset only when the country is empty. With an empty
						// city only the country shows: city "" and country "X" give "X", while
						// city "Y" gives "Y, X".
						if ("".equals(Utils.getCountry())) 
							desc = "not set";
						else {
							desc = Utils.getCity();
							desc += ("".equals(desc) ? Utils.getCountry() : ", " + Utils.getCountry());
						}
						break;							
					case 3:
						title = "Content quality filter";
						// A level outside 0 to 2 leaves the description empty.
						switch (Utils.getQuality()) {
							case 0 : desc = "high"; break;
							case 1 : desc = "medium"; break;
							case 2 : desc = "low"; break;
						}
						break;
					case 4:
						title = "Sync period";
						// Only 60, 180, 360 and 0 minutes have labels; any other value leaves the
						// description empty.
						switch ((int)Utils.getNotificationTime()) {
					        case 60  : desc = "hourly"; break;
					        case 180 : desc = "every 3 hours"; break;
					        case 360 : desc = "every 6 hours"; break;
					        case 0 : desc = "off"; break;
						}
				        break;
					case 5:
						title = "Blocked users";
						desc = "";
				        break;
				}
				
				//Setira data na site celii 
				((SetCell)cell).setData(title, desc);
				
				return cell;
			}
		});
		
		//Items lista
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case 0:
						//Proverka dali e Email adresata prazna
						if (!"".equals(Utils.getUsername())) {
							String s = Utils.isReadonly() ? "You have not yet confirmed your identity. " : "";
							s +=  "Press the 'RESET' button bellow if you like to change your e-mail address";
							Utils.errorMessage.setText(s);
							Utils.errorMessage.show();
						}
						break;
					case 1: 
						// Nickname editing is refused while Utils.isReadonly is true.
						if (Utils.isReadonly()) {
							Utils.errorMessage.setText("You have not yet confirmed your identity");
							Utils.errorMessage.show();
						}
						else {
						//Nikned
						Intent i = new Intent(Settings.this, Nickname.class);
						startActivityForResult(i, REQUEST_NICKNAME);
						}
						break;
					case 2: 
						//Lokacija
						Intent i = new Intent(Settings.this, Location.class);
						startActivityForResult(i, REQUEST_LOCATION);
						break;
					case 3: 
						// Dialog index 0, 1 or 2 is sent unchanged as the quality level, matching
						// the high, medium and low labels in getView.
						final CharSequence[] items = {"High", "Medium", "Low"};
						AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
						builder.setTitle("Content quality filter");
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, final int item) {
								// Installed before the request, so the new level is stored and the
								// row redrawn only when statusOK is reached.
								Utils.hackConsumer = new Utils.DefaultConsumer() {
									@Override
									protected void statusOK() {
										Utils.setQuality(item);
										((BaseAdapter)lista.getAdapter()).notifyDataSetChanged();
										
										super.statusOK();
									}
									
								};

								ServerCommunication.setContentFilter(item);
						    }
						});
						AlertDialog alert = builder.create();
						alert.show();						
						break;
					case 4: 
						final CharSequence[] items2 = {"Hourly", "On every 3 hours", "On every 6 hours", "Off"};
						AlertDialog.Builder builder2 = new AlertDialog.Builder(Settings.this);
						builder2.setTitle("Sync period");
						builder2.setItems(items2, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, final int item) {
						    	// Dialog index to minutes: 0 gives 60, 1 gives 180, 2 gives 360
						    	// and 3 gives 0 (off), the values getView labels.
						    	long minutes = item == 3 ? 0 : (item == 2 ? 360 : (item == 1 ? 180 : 60));
						    	// Stored right away, with no server call and no hackConsumer.
						    	Utils.setNotificationTime(minutes);
						    	
						    	((BaseAdapter)lista.getAdapter()).notifyDataSetChanged();
						    }
						});
						AlertDialog alert2 = builder2.create();
						alert2.show();						
						break;
					case 5: 
						Intent intent = new Intent(Settings.this, Blocked.class);
						startActivity(intent);
				        break;
				}
			}
		});
	}
	
	//Argumenti za startActivtForResult
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_LOCATION) {
			//Na kraj od startuvanje na aktivitet Location
			if (resultCode == RESULT_OK) {
				// The Location activity returns the CITY and COUNTRY extras; they are copied into
				// finals for the consumer below.
				final String locality = data.getStringExtra("CITY");
				final String country = data.getStringExtra("COUNTRY");
	        	
				// City and country are stored only when statusOK runs after setUserLocation, so
				// the list keeps showing the old location until then.
				Utils.hackConsumer = new Utils.DefaultConsumer() {
					@Override
					protected void statusOK() {
				        Utils.setCity(locality);
				        Utils.setCountry(country);	
				        
			        	((BaseAdapter)lista.getAdapter()).notifyDataSetChanged();
			        	
			        	super.statusOK();
					}
					
				};
	        	ServerCommunication.setUserLocation(locality, country);
	           }
		} else if (requestCode == REQUEST_NICKNAME) 
			if (resultCode == RESULT_OK) ((BaseAdapter)lista.getAdapter()).notifyDataSetChanged();
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}

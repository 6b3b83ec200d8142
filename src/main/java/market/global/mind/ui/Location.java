/*
 * Lets the user confirm a city and country and returns them to the caller. The fields start with
 * the saved values or, when no country is saved, with the locality and country name of the current
 * address from Locator. OK requires a country and puts the COUNTRY and CITY extras on this
 * activity's own intent as the result; Cancel returns RESULT_CANCELED with no data.
 */
package market.global.mind.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import market.global.mind.R;
import market.global.mind.Utils;
import market.global.mind.data.Locator;

public class Location extends Activity {

	private EditText locality;
	private EditText country;

	private Button ok;
	private Button cancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location);
		Utils.init(getApplicationContext());
		locality = (EditText) this.findViewById(R.id.grad);
		country = (EditText) this.findViewById(R.id.drzava);
		// An empty saved country means no location is stored yet; a null address leaves both
		// fields blank.
		if ("".equals(Utils.getCountry())) {
			Address loc = Locator.getSharedInstance(null).getCurrentAddress();
			if (loc != null) {
				locality.setText(loc.getLocality() == null ? "" : loc.getLocality());
				country.setText(loc.getCountryName() == null ? "" : loc.getCountryName());
			}
		} else {
			locality.setText(Utils.getCity());
			country.setText(Utils.getCountry());
		}

		ok = (Button) this.findViewById(R.id.dobro);
		cancel = (Button) this.findViewById(R.id.loso);

		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent result = getIntent();
				// Only the country is checked, so an empty city is returned as an empty string.
				if (country.length() == 0) {
					Utils.errorMessage.setText("Country field is mandatory");
					Utils.errorMessage.show();
				} else {
					result.putExtra("COUNTRY", country.getText().toString());
					result.putExtra("CITY", locality.getText().toString());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
}

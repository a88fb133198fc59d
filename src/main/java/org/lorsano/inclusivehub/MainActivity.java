/*
 * Builds a vertical screen in code with a state spinner, an LGA spinner, a Save button and a
 * message line, and fills the state list from NigeriaLocations. Picking a state refills the LGA
 * spinner through onItemSelected. On start it shows any cached profile reply at once, then asks
 * profile.php with action "get". Save posts the two selected names with action "save". Both
 * requests use this activity as their callback, so onSuccess caches either reply under "profile"
 * and shows its message, and onError shows the error text.
 */
package org.lorsano.inclusivehub;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick a state and LGA, saves them to the portal's profile and shows its message.
 */
public final class MainActivity extends Activity
        implements ApiClient.Callback, AdapterView.OnItemSelectedListener {

    private ApiClient api;

    private Spinner states;

    private Spinner lgas;

    private TextView message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = new ApiClient(this);

        // R holds no layouts, so the views are built here.
        states = new Spinner(this);
        lgas = new Spinner(this);
        Button save = new Button(this);
        save.setText("Save");
        message = new TextView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The order of addView calls is the child order that MainActivityTest relies on: states 0,
        // LGAs 1, Save 2, message 3.
        layout.addView(states);
        layout.addView(lgas);
        layout.addView(save);
        layout.addView(message);
        setContentView(layout);

        states.setAdapter(adapter(NigeriaLocations.states(this)));
        // lgas gets no adapter here; onItemSelected fills it once a state is selected.
        states.setOnItemSelectedListener(this);
        save.setOnClickListener(view -> save());

        // On a first launch nothing is cached and this is null, so the message stays empty until
        // the "get" reply arrives.
        JSONObject profile = api.cached("profile");
        if (profile != null) {
            message.setText(profile.optString("message"));
        }

        api.get("profile.php", "get", this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        String state = (String) parent.getItemAtPosition(position);
        lgas.setAdapter(adapter(NigeriaLocations.lgas(this, state)));
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onSuccess(JSONObject response) {
        // Save replies are cached too, so the next launch first shows the last "Saved ..."
        // message.
        api.cache("profile", response);
        message.setText(response.optString("message"));
    }

    @Override
    public void onError(String error) {
        message.setText(error);
    }

    private void save() {
        JSONObject body = new JSONObject();

        try {
            // An empty spinner gives a null item, and org.json's put with a null value leaves the
            // key out of the body.
            body.put("state", states.getSelectedItem());
            body.put("lga", lgas.getSelectedItem());
        } catch (JSONException ignored) {
        }

        api.post("profile.php", "save", body, this);
    }

    private ArrayAdapter<String> adapter(List<String> items) {
        // Each row uses the platform's simple_spinner_item layout, and the list is passed in as
        // given.
        return new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
    }
}

/*
 * loadCountries reads a raw JSON resource, picked by the app language, and builds one
 * CountryCodeItem per entry of its "data" array. The list is shown in a plain ListView with
 * two-line rows, and the list itself is the content view. The item tapped is returned as the
 * result, and the activity finishes.
 */
package com.cydedex.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Lists the countries of the app's country list (in the app language) with their phone codes;
 * the one tapped is returned as "result_country_code_item".</p>
 */
public class CountryCodeActivity extends BaseActivity {

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        final List<CountryCodeItem> countries = loadCountries();
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<CountryCodeItem>(this, android.R.layout.simple_list_item_2,
                android.R.id.text1, countries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super fills text1 from the item's toString; the next lines overwrite both text
                // views.
                View view = super.getView(position, convertView, parent);
                CountryCodeItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.mCountry);
                ((TextView) view.findViewById(android.R.id.text2)).setText("+" + item.mCode);
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                data.putExtra("result_country_code_item", countries.get(position));
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
        setContentView(listView);
    }

    private List<CountryCodeItem> loadCountries() {
        List<CountryCodeItem> countries = new ArrayList<>();
        JSONObject json = JsonUtil.readRawResource(this,
                AppUtils.isChinese() ? R.raw.country_list_zh : R.raw.country_list_en);
        try {
            // Each entry needs "region", "code" and "country". The first entry missing one ends
            // the loop, and the entries read before it are kept; for example, if entry 5 lacks
            // "code", five countries are listed.
            JSONArray array = json.getJSONArray("data");
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                countries.add(new CountryCodeItem(obj.getString("region"), obj.getString("code"),
                        obj.getString("country")));
            }
        } catch (JSONException e) {
            Logger.info("country list: " + e.getMessage());
        }
        return countries;
    }
}

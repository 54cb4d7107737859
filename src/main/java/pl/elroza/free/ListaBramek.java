/*
 * Lists the gateways from ElroZa.gateways whose isReady() is true, using GatewayListAdapter. The
 * list has a context menu registered and a click listener that gets this activity. When a child
 * activity returns result code 1, the list and its adapter are rebuilt. A banner ad is created
 * only when the license check passes, and the lifecycle overrides pause, resume and destroy it.
 */
package pl.elroza.free;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

/**
 * Aktywność wyświetlająca listę bramek
 */
public class ListaBramek extends ListActivity {
    /**
     * Raw list holding only the ready gateways; each reload replaces it rather than clearing it.
     */
    ArrayList gates = null;

    private GatewayListAdapter adapter;
    private AdView adView;

    /**
     * Ładuje gotowe bramki do listy
     */
    private void loadGates() {
        // Each call builds a new list and adapter, so a reload reflects the current isReady()
        // state of every gateway.
        this.gates = new ArrayList();

        for (Gateway gateway : (ArrayList<Gateway>) ElroZa.gateways) {
            if (gateway.isReady()) {
                this.gates.add(gateway);
            }
        }

        this.adapter = new GatewayListAdapter(this, this, this.gates);
        this.setListAdapter(this.adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The switch is on resultCode, not requestCode: only 1 reloads, and any other result
        // leaves the list as it is.
        switch (resultCode) {
            case 1:
                this.loadGates();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(ElroZa.themeStyle);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.lista_kont);

        if (ElroZa.license.checkLicense()) {
            FrameLayout adWrapper = (FrameLayout) findViewById(R.id.ad);
            adWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            this.adView = new AdView(this);
            this.adView.setAdSize(AdSize.BANNER);
            this.adView.setAdUnitId(ElroZa.adUnitId);
            adWrapper.addView(this.adView);
            adWrapper.setVisibility(View.VISIBLE);
            this.adView.loadAd(new AdRequest.Builder().build());
        }

        this.loadGates();

        ListView lv = this.getListView();
        // Long presses on list items request this activity's context menu.
        this.registerForContextMenu(lv);

        lv.setOnItemClickListener(new GatewayClickListener(this));
    }

    /**
     * Zwalnia obiekt rekalmy.
     */
    @Override
    protected void onDestroy() {
        if (this.adView != null) {
            this.adView.destroy();
        }

        super.onDestroy();
    }

    /**
     * Pauzuje aktywność i obiekt reklamy.
     */
    @Override
    public void onPause() {
        if (this.adView != null) {
            this.adView.pause();
        }

        super.onPause();
    }

    /**
     * Wznawia aktywność i obiekt reklamy.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.adView != null) this.adView.resume();
    }

}

/*
 * Loads one merchant's deals off the main thread and drops those whose locations are all out of
 * range of the last position LocationInfo reports. The merchant must be set before the loader
 * starts, since loadInBackground reads it directly. A deal with no locations is never removed.
 */
package com.oblavo.android.ui;

import android.content.Context;
import android.location.Location;
import android.support.v4.content.AsyncTaskLoader;

import com.oblavo.android.model.GeoPoint;
import com.oblavo.android.model.Offer;
import com.oblavo.android.service.deals.DealRepository;
import com.google.inject.Inject;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;

import java.util.ArrayList;

import roboguice.util.Ln;

public class DealsLoader extends AsyncTaskLoader<ArrayList<Offer>> {
	@Inject
	private DealRepository _dealsManager;
	
	private ArrayList<Offer> _deals;
    private String _merchant;

	@Inject
	public DealsLoader(Context context) {
		super(context);
	}
	
	public String getMerchant() {
	    return _merchant;
	}
	
	public void setMerchant(String merchant) {
	    _merchant = merchant;
	}

	@Override
	protected void onStartLoading() {
		// A held result is delivered at once; otherwise forceLoad runs loadInBackground on a
		// worker thread.
		if (_deals != null)
			deliverResult(_deals);
		else
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
	}

	@Override
	public void deliverResult(ArrayList<Offer> data) {
		// After a reset the list is emptied first, and a result is passed on only while the loader
		// is started; otherwise it is dropped.
		if (isReset()) {
			data.clear();
		}
		
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public ArrayList<Offer> loadInBackground() {
    	LocationInfo locHelper = new LocationInfo(getContext());
        Ln.d("Filtering deals list based on location: " + locHelper);

        Location curLoc = new Location("");
        curLoc.setLatitude(locHelper.lastLat);
        curLoc.setLongitude(locHelper.lastLong);
        curLoc.setAccuracy(locHelper.lastAccuracy);
    	
        // Get the deals from the data store by merchant
		ArrayList<Offer> merchantDeals = _dealsManager.findDealsByMerchant(this._merchant);
        
		// Remove deals with locations that aren't close to the current reported position.
        boolean isNear = false;
		for (int i=0; i<merchantDeals.size(); i++) {
		    Offer deal = merchantDeals.get(i);
		    
            if (deal.hasLocations()) {
                Ln.v("    Checking locations for deal: " + deal.getIdentifier() + ":" + deal.getTitle());
                
                // There is at least one location, now check proximity
                isNear = false;
                // Check whether any of the deal's locations is nearby
                for (GeoPoint pt : deal.getLocations()) {
                    float dist = curLoc.distanceTo(pt.toLocation());
                    // Each point's accuracy acts as its radius in metres, so a point 150 m away
                    // with accuracy 200 counts as near and one with accuracy 100 does not. The
                    // first near point ends the scan for that deal.
                    if (dist <= pt.getAccuracy()) {
                        isNear = true;
                        
                        Ln.v("        Location IS nearby: " + pt.getLatitude() + "," + pt.getLongitude());
                        break;
                    }
                    else {
                        Ln.v("        Location NOT nearby: " + pt.getLatitude() + "," + pt.getLongitude());
                    }
                }
                
                // Removing at i shifts the next deal into slot i, so i is stepped back to examine
                // that slot on the next pass; for [A, B, C] with A removed, B is then checked at
                // index 0.
                if (!isNear) {
                    Ln.v("    Deal not near current location, removing.");
                    // Not near, remove the deal for this location
                    merchantDeals.remove(i);
                    
                    // re-process the same spot
                    i = i - 1;
                }
            }
		}
        
	
		return merchantDeals;
	}
}

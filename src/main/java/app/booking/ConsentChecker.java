/*
 * Decides from consent strings kept in default shared preferences whether ads may be requested,
 * and builds AdMob ad requests to match. Each string is read as a row of '0'/'1' characters
 * indexed from 1. hasConsentBit tests one position, hasAllConsentBits demands a set of required
 * positions plus a vendor flag, and hasAnyPurposeConsent demands that each listed position be
 * covered by consent or legitimate interest. The two public checks differ only in their required
 * positions. The request builders use the basic check to set the npa extra to "0" or "1".
 */
package app.booking;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;

import com.google.android.gms.ads.AdRequest;

import gmin.app.reservations.dds2.free.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ConsentChecker {

	/**
	 * Positions are 1-based, so bitNum 3 tests charAt(2). A null string, or one shorter than
	 * bitNum, counts as not set, so a missing flag never grants consent.
	 */
	private boolean hasConsentBit(final String bits, final int bitNum) {
		if( bits==null )
        	return false;
		if( bits.length()>=bitNum && bits.charAt(bitNum-1)=='1' )
			return true;
		return false;
	}

	// all listed bits must be set; the result is then the given vendor flag
	private boolean hasAllConsentBits(
			final List<Integer> mandatory,
			final String pBits, final boolean vBits) {
    	// With an empty list the loop is skipped and the result is just vBits.
    	for(Integer i: mandatory)
    		if( !hasConsentBit(pBits, i) )
    			return false;
    	return vBits;
	}
	
	// every listed purpose needs either its consent bit or its legitimate-interest bit
	private boolean hasAnyPurposeConsent(
			final List<Integer> optional,
			final String pBits, final String lBits,
			final boolean pValid, final boolean lValid) {
        // An empty list passes. The first position covered by neither flag returns false at once.
        for(Integer i: optional) {
            final boolean lch = hasConsentBit(lBits, i);
            final boolean pch = hasConsentBit(pBits, i);
            // A bit counts only together with its validity flag: a set bit in lBits is ignored
            // when lValid is false, and the same holds for pBits with pValid.
            if( (lch && lValid) || (pch && pValid) )
                continue;
            return false;
        }
        return true;
	}

    public boolean hasPersonalizedAdConsent(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing key yields "", for which hasConsentBit reports false at every position, so
        // nothing is granted.
        final String pVal   = prefs.getString(context.getString(R.string.shPref_iabtcf_pc), "");
        final String pViVal = prefs.getString(context.getString(R.string.shPref_iabtcf_vc), "");
        final String lIVal  = prefs.getString(context.getString(R.string.shPref_iabtcf_vli),"");
        final String lVal   = prefs.getString(context.getString(R.string.shPref_iabtcf_pli),"");

        // The same position in the pViVal and lIVal strings gives the two flags that are passed on
        // as vBits/pValid and lValid, so they gate every later check.
        final boolean pViBit = hasConsentBit(pViVal, 755);
        final boolean lIBit  = hasConsentBit(lIVal, 755);

        List<Integer> mandatory = new ArrayList<Integer>();
        mandatory.add(1);
        // Only position 1 is required here, while hasBasicAdConsent also requires 3 and 4.
        boolean enabled = hasAllConsentBits(mandatory, pVal, pViBit);

        List<Integer> optional = new ArrayList<Integer>();
        optional.add(2);
        optional.add(7);
        optional.add(9);
        optional.add(10);
        // The && skips the purpose check once a required position or the vendor flag has failed.
        enabled = enabled && hasAnyPurposeConsent(optional, pVal, lVal, pViBit, lIBit);

        return enabled;
    }

    /**
     * Reads the same strings as hasPersonalizedAdConsent but requires the larger set 1, 3, 4. For
     * the same stored strings, a true result here therefore implies a true result there.
     */
    public boolean hasBasicAdConsent(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        final String pVal   = prefs.getString(context.getString(R.string.shPref_iabtcf_pc), "");
        final String pViVal = prefs.getString(context.getString(R.string.shPref_iabtcf_vc), "");
        final String lIVal  = prefs.getString(context.getString(R.string.shPref_iabtcf_vli),"");
        final String lVal   = prefs.getString(context.getString(R.string.shPref_iabtcf_pli),"");

        final boolean pViBit = hasConsentBit(pViVal, 755);
        final boolean lIBit  = hasConsentBit(lIVal, 755);

        List<Integer> mandatory = new ArrayList<Integer>();
        mandatory.add(1);
        mandatory.add(3);
        mandatory.add(4);
        boolean enabled = hasAllConsentBits(mandatory, pVal, pViBit);

        List<Integer> optional = new ArrayList<Integer>();
        optional.add(2);
        optional.add(7);
        optional.add(9);
        optional.add(10);
        enabled = enabled && hasAnyPurposeConsent(optional, pVal, lVal, pViBit, lIBit);

        return enabled;
    }

    /**
     * The AdMob extras carry npa "0" when hasBasicAdConsent holds and "1" otherwise. Any exception
     * while reading preferences or building ends in null, so callers must check for null.
     */
    public AdRequest createAdRequest(final Context context) {
        try {
            Bundle extras = new Bundle();
            if( hasBasicAdConsent(context) ) {
                extras.putString(context.getString(R.string.adRequest_params_npa), "0");
                return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
            } else {
                extras.putString(context.getString(R.string.adRequest_params_npa), "1");
                return new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
        }
        catch(Exception ex) {
        }
        return null;
    }

    /**
     * Like createAdRequest, but also asks for a collapsible banner
     * anchored at the top or at the bottom.
     */
    public AdRequest createCollapsibleAdRequest(final Context context, final boolean top) {
        try {
            Bundle extras = new Bundle();
            // The collapsible extras are put before the consent branch, so both branches send
            // them.
            extras.putString("collapsible", (top? "top":"bottom"));
            // A new random id on each call keeps every collapsible request distinct.
            extras.putString("collapsible_request_id", UUID.randomUUID().toString());
            if( hasBasicAdConsent(context) ) {
                extras.putString(context.getString(R.string.adRequest_params_npa), "0");
                return new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            } else {
                extras.putString(context.getString(R.string.adRequest_params_npa), "1");
                return new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
            }
        }
        catch(Exception ex) {
        }
        return null;
    }

}

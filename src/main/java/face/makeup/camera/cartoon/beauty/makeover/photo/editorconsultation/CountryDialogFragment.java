/*
 * Builds the country list adapter for the base country dialog from the app's country list, marking
 * the pre-activated country code taken from the fragment arguments.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import com.cyberlink.beautycircle.controller.adapter.CountryAdapter;
import com.cyberlink.beautycircle.controller.fragment.BaseCountryDialogFragment;
import com.google.common.util.concurrent.Uninterruptibles;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AppIdentity;

import java.util.concurrent.ExecutionException;

public class CountryDialogFragment extends BaseCountryDialogFragment {
    @Override
    protected void initAdapter() {
        if (getArguments() != null) {
            String preActivatedCountryCode = getArguments().getString("BUNDLE_KEY_PRE_ACTIVATED_COUNTRY_CODE");
            try {
                // Blocks the calling thread until the country list future completes, ignoring
                // interrupts. On failure the error is logged and adapter is not assigned here, as
                // is also the case when there are no arguments.
                adapter = new CountryAdapter(getActivity(), Uninterruptibles.getUninterruptibly(AppIdentity.getCountryListFuture()), preActivatedCountryCode);
            } catch (ExecutionException e) {
                Log.d("CountryDialogFragment", "", e);
            }
        }
    }
}

package app.billing;

import androidx.fragment.app.Fragment;

/**
 * @see BillingActivity
 */
public class BillingFragment extends Fragment {

	/**
	 * Throws ClassCastException unless the value from getActivity() is a BillingActivity.
	 */
	public BillingActivity getBillingActivity() {
		return (BillingActivity) getActivity();
	}

}

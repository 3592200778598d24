/*
 * Wraps the PSPDFKit PdfFragment: a factory packs the document URIs and configuration into the
 * fragment arguments, and after the parent builds its view, the loading spinner is made invisible.
 * The remaining overrides only pass their calls on to the parent.
 */
package be.minolix.pdfreader

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.pspdfkit.configuration.PdfConfiguration
import com.pspdfkit.ui.PdfFragment

/**
 * A PDF reader component, using the PSPDFKit UI API for Android.
 */
open class ReplicaReaderFragment : PdfFragment() {
	companion object {
		/**
		 * The URIs are copied into an ArrayList because putParcelableArrayList only accepts that
		 * type.
		 */
		fun newInstance(configuration: PdfConfiguration, uris: List<Uri>) : ReplicaReaderFragment{
			val args = Bundle()
			args.putParcelableArrayList("PSPDFKit.Document", ArrayList(uris))
			args.putParcelable("PSPDFKit.Configuration", configuration)

			val fragment = ReplicaReaderFragment()
			fragment.arguments = args
			return fragment
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		arguments?.let {
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val rootView = super.onCreateView(inflater, container, savedInstanceState)

		// Hide the loading throbber
		rootView?.let {
			// The lookup is null-checked because the root view might not contain the throbber.
			// Setting alpha to 0 hides the spinner but keeps it in the layout.
			val throbber = it.findViewById<ProgressBar>(R.id.pspdf__fragment_throbber)
			if (throbber != null)
				throbber.alpha = 0f
		}

		return rootView
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
	}

	override fun onDetach() {
		super.onDetach()
	}

	override fun setPageIndex(pageIndex: Int) {
		super.setPageIndex(pageIndex)
	}
}

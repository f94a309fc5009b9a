/*
 * Shows a warning screen listing installed apps flagged as spyware or suspicious. create packs the
 * two package-name lists into the arguments bundle. onCreateView checks for seven required
 * children and builds a CompositeBinding, throwing with the missing id's name if one is absent.
 * onViewCreated turns each package name into a DetectedApp, with its display name from
 * SecurityChecker and a threat level of HIGH for spyware or MEDIUM for suspicious. It shows these
 * in a RecyclerView with a count, wires the exit button to finish the host activity and registers
 * a back callback tied to the view lifecycle.
 */
package com.norrarix.watch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.stream.CompositeBinding
import app.stream.DetectedApp
import app.stream.DetectedAppsAdapter
import app.stream.SecurityWarningBackCallback
import app.stream.ThreatLevel
import app.stream.ViewLookup
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.button.MaterialButton
import com.norrarix.watch.security.SecurityChecker

class SecurityWarningFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView; every access in onViewCreated uses !!.
     */
    private var binding: CompositeBinding? = null
    /**
     * Built in onViewCreated, so it does not exist before the view is created.
     */
    private lateinit var securityChecker: SecurityChecker

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_security_warning, container, false)
        // Each required child is checked in turn; the last checked id is reported if one is missing
        var missingId = R.id.apps_card
        // Because the checks are nested, missingId names the first child not found. For example,
        // with the card and list present but no exit button, R.id.exit_button is reported.
        if ((ViewLookup.findChildViewById(R.id.apps_card, view) as CardView?) != null) {
            missingId = R.id.detected_apps_recycler_view
            val recyclerView = ViewLookup.findChildViewById(R.id.detected_apps_recycler_view, view) as RecyclerView?
            if (recyclerView != null) {
                missingId = R.id.exit_button
                val exitButton = ViewLookup.findChildViewById(R.id.exit_button, view) as MaterialButton?
                if (exitButton != null) {
                    missingId = R.id.security_warning_animation
                    if ((ViewLookup.findChildViewById(R.id.security_warning_animation, view) as LottieAnimationView?) != null) {
                        missingId = R.id.threat_count_text
                        val threatCountText = ViewLookup.findChildViewById(R.id.threat_count_text, view) as TextView?
                        if (threatCountText != null) {
                            missingId = R.id.warning_message
                            if ((ViewLookup.findChildViewById(R.id.warning_message, view) as TextView?) != null) {
                                missingId = R.id.warning_title
                                if ((ViewLookup.findChildViewById(R.id.warning_title, view) as TextView?) != null) {
                                    val root = view as ConstraintLayout
                                    // Only the list, the exit button and the count text are kept;
                                    // the other four children are checked for presence but not
                                    // stored.
                                    binding = CompositeBinding(root, recyclerView, exitButton, threatCountText, 12)
                                    return root
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        securityChecker = SecurityChecker(requireContext())
        
        // معالج زر الخروج
        binding!!.actionButton.setOnClickListener {
            // Finishes the whole hosting activity, not just this fragment.
            requireActivity().finish()
        }
        
        // معالج زر العودة
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, SecurityWarningBackCallback(true))
        
        // عرض التطبيقات المكتشفة
        val spywareApps = arguments?.getStringArrayList("spyware_apps") ?: arrayListOf()
        // A missing bundle or key gives an empty list, so a fragment built without create shows no
        // entries.
        val suspiciousApps = arguments?.getStringArrayList("suspicious_apps") ?: arrayListOf()
        
        // Spyware entries are added before suspicious ones, so HIGH items come first, and each
        // group keeps its argument order.
        val allApps = mutableListOf<DetectedApp>()
        spywareApps.forEach { packageName ->
            allApps.add(DetectedApp(
                packageName = packageName,
                appName = securityChecker.getAppName(packageName),
                threatLevel = ThreatLevel.HIGH,
                description = "تطبيق تجسس معروف"
            ))
        }
        suspiciousApps.forEach { packageName ->
            allApps.add(DetectedApp(
                packageName = packageName,
                appName = securityChecker.getAppName(packageName),
                threatLevel = ThreatLevel.MEDIUM,
                description = "تطبيق مشبوه - يحتوي على كلمات دلالية خطيرة"
            ))
        }
        
        // With no entries, the adapter and count text stay unset and the layout's own content
        // remains.
        if (allApps.isNotEmpty()) {
            val recyclerView = binding!!.listView
            recyclerView.layoutManager = LinearLayoutManager(requireContext())
            recyclerView.adapter = DetectedAppsAdapter(allApps)
            // The count covers both groups; for example, 2 spyware apps plus 1 suspicious app
            // shows 3.
            binding!!.countText.text = "تم اكتشاف ${allApps.size} تطبيق تجسس"
        }
    }

    companion object {
        /**
         * Passing the lists through the arguments bundle lets them survive fragment recreation,
         * which constructor fields would not.
         */
        fun create(spywareApps: ArrayList<String>, suspiciousApps: ArrayList<String>): SecurityWarningFragment {
            return SecurityWarningFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList("spyware_apps", spywareApps)
                    putStringArrayList("suspicious_apps", suspiciousApps)
                }
            }
        }
    }
}

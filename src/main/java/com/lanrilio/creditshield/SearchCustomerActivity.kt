/*
 * Lets a premium user search a shared Firestore customers collection by name, profession or mobile
 * digits, typed or spoken, and shows each match with a computed risk level. onCreate binds the
 * views and starts one load of every customer document into fullGlobalList. Each text change
 * filters that list into filteredList, which the adapter displays. For every loaded customer a
 * second chain reads its entries and the dispute reports against each entry owner, then rewrites
 * that list slot by index and filters again. Filtering also writes a throttled search log, and
 * premium status is checked on create, on resume and when the load returns.
 */
package com.lanrilio.creditshield

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanrilio.creditshield.models.CustomerListItem
import com.google.android.material.card.MaterialCardView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import java.util.Locale
import kotlin.math.abs

class SearchCustomerActivity : AppCompatActivity() {

    /**
     * Created on first use, so an activity that exits at the premium check in onCreate never
     * touches Firestore.
     */
    private val db by lazy { FirebaseFirestore.getInstance() }

    private lateinit var searchCustomerRoot: View
    private lateinit var etSearch: EditText
    private lateinit var rvResults: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var btnVoiceSearch: MaterialCardView

    private lateinit var adapter: MyCustomersAdapter
    /**
     * Master list in Firestore order (newest updatedAt first); background lookups replace items in
     * it by index, so its order must not change while they run.
     */
    private val fullGlobalList = mutableListOf<CustomerListItem>()
    /**
     * Same list instance the adapter was built with, so filterResults refills it in place and then
     * notifies the adapter rather than handing over a new list.
     */
    private val filteredList = mutableListOf<CustomerListItem>()

    /**
     * Last query written to search_logs and when it was written; together they let
     * logSearchIfNeeded skip a repeat within five seconds.
     */
    private var lastLoggedQuery: String = ""
    private var lastLogTimeMs: Long = 0L

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LanguageManager.wrapContext(newBase))
    }

    /**
     * Same matching rules as filterResults minus transliteration, used to choose among speech
     * alternatives: true if any customer's name or profession contains the normalized text, or its
     * mobile digits contain the query digits.
     */
    private fun hasSearchMatch(query: String): Boolean {
        val clean = query.trim()
        val text = normalizeSearchText(clean)
        val digits = clean.filter { it.isDigit() }

        return fullGlobalList.any { customer ->
            val name = normalizeSearchText(customer.name)
            val mobile = customer.mobile.filter { it.isDigit() }
            val profession = normalizeSearchText(customer.profession)

            (text.isNotEmpty() && name.contains(text)) ||
                    (digits.isNotEmpty() && mobile.contains(digits)) ||
                    (text.isNotEmpty() && profession.contains(text))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When premium is inactive this returns before setContentView, so no view is bound and no
        // data loads; onResume relies on that.
        if (!ensurePremiumAccess()) return
        enableEdgeToEdge()
        EdgeToEdgeHelper.setup(this)
        setContentView(R.layout.activity_search_customer)

        bindViews()
        applyInsets()
        setupRecycler()
        setupSearch()
        setupVoiceSearch()
        loadGlobalEntries()
    }

    override fun onResume() {
        super.onResume()
        // Only rechecks when onCreate got far enough to bind views, so a failed first check does
        // not open the premium dialog a second time.
        if (::searchCustomerRoot.isInitialized) {
            ensurePremiumAccess()
        }
    }

    private fun ensurePremiumAccess(): Boolean {
        if (PremiumAccessHelper.isPremiumActive(this)) return true
        PremiumDialogHelper.showPremiumRequiredDialog(this, true)
        return false
    }

    private fun bindViews() {
        searchCustomerRoot = findViewById(R.id.searchCustomerRoot)
        etSearch = findViewById(R.id.etSearchGlobal)
        rvResults = findViewById(R.id.rvSearchResults)
        progressBar = findViewById(R.id.progressBarSearch)
        layoutEmpty = findViewById(R.id.layoutEmptySearch)
        btnVoiceSearch = findViewById(R.id.btnVoiceSearch)
    }

    private fun applyInsets() {
        EdgeToEdgeHelper.applySystemBarInsets(searchCustomerRoot)
    }

    private fun setupRecycler() {
        // Opening a result passes the item's fields as extras and marks the source as global; the
        // photo URL travels under the key "photoUri".
        adapter = MyCustomersAdapter(filteredList) { item ->
            val intent = Intent(this, CustomerDetailActivity::class.java)
            intent.putExtra("customerId", item.customerId)
            intent.putExtra("sourceIsGlobal", true)
            intent.putExtra("entryOwnerUid", item.entryOwnerUid)
            intent.putExtra("customerName", item.name)
            intent.putExtra("mobile", item.mobile)
            intent.putExtra("profession", item.profession)
            intent.putExtra("dueAmount", item.dueAmount)
            intent.putExtra("lastVisitDate", item.lastVisitDate)
            intent.putExtra("photoUri", item.photoUrl)
            startActivity(intent)
        }

        rvResults.layoutManager = LinearLayoutManager(this)
        rvResults.adapter = adapter
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // Runs on every edit, including the setText done by the voice result handler.
                filterResults(s?.toString().orEmpty())
            }
        })
    }

    private fun setupVoiceSearch() {
        btnVoiceSearch.setOnClickListener {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startVoiceSearch()
            } else {
                micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
    }

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val micPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                startVoiceSearch()
            } else {
                toast(getString(R.string.mic_permission_required))
            }
        }

    private fun startVoiceSearch() {
        val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )

            // Recognition is requested in Indian English, and up to five alternatives are asked
            // for so the result handler can pick one that matches a customer.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-IN")
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en-IN")
            putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.voice_search_listening))

            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5)
        }

        // Launching throws ActivityNotFoundException when no speech recognizer is installed; any
        // exception here becomes a toast.
        try {
            voiceSearchLauncher.launch(speechIntent)
        } catch (_: Exception) {
            toast(getString(R.string.voice_search_not_supported))
        }
    }

    private val voiceSearchLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                val matches = result.data
                    ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    .orEmpty()

                // Takes the first alternative that is non-blank after normalizing and matches some
                // loaded customer; if none matches, falls back to the normalized first
                // alternative, which may still be empty.
                val resultQuery = matches
                    .map { normalizeVoiceSearchQuery(it) }
                    .firstOrNull { clean ->
                        clean.isNotBlank() && hasSearchMatch(clean)
                    }
                    ?: normalizeVoiceSearchQuery(matches.firstOrNull().orEmpty())

                if (resultQuery.isNotBlank()) {
                    // setText already triggers the watcher, so the list is filtered twice; the
                    // five-second dedupe in logSearchIfNeeded keeps it to one log entry.
                    etSearch.setText(resultQuery)
                    etSearch.setSelection(etSearch.text?.length ?: 0)
                    filterResults(resultQuery)
                }
            }
        }

    /**
     * If the spoken text holds at least three digits after number words are converted, only those
     * digits are returned, making it a mobile search; otherwise the trimmed original text is
     * returned. Example: "nine eight seven" becomes "9 8 7", digits "987", so "987" is returned;
     * "nine" yields one digit and stays "nine".
     */
    private fun normalizeVoiceSearchQuery(value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return ""

        val mixed = convertNumberWordsToDigits(clean)
        val digits = mixed.filter { it.isDigit() }

        return if (digits.length >= 3) {
            digits
        } else {
            clean
        }
    }

    /**
     * Splits on whitespace runs and swaps each token that exactly equals a map key, leaving
     * spacing intact. Where the same key appears twice in mapOf, the later entry wins; both give
     * the same digit here.
     */
    private fun convertNumberWordsToDigits(value: String): String {
        val lowered = value.lowercase(Locale.ROOT)

        // Only whole words are replaced, so number words inside names ("o" in "pooja") stay.
        val replacements = mapOf(
            // English
            "zero" to "0",
            "one" to "1",
            "two" to "2",
            "three" to "3",
            "four" to "4",
            "five" to "5",
            "six" to "6",
            "seven" to "7",
            "eight" to "8",
            "nine" to "9",
            "oh" to "0",
            "o" to "0",

            // Hindi
            "शून्य" to "0",
            "जीरो" to "0",
            "एक" to "1",
            "दो" to "2",
            "तीन" to "3",
            "चार" to "4",
            "पांच" to "5",
            "पाँच" to "5",
            "छह" to "6",
            "सात" to "7",
            "आठ" to "8",
            "नौ" to "9",

            // Gujarati
            "શૂન્ય" to "0",
            "ઝીરો" to "0",
            "એક" to "1",
            "બે" to "2",
            "ત્રણ" to "3",
            "ચાર" to "4",
            "પાંચ" to "5",
            "છ" to "6",
            "સાત" to "7",
            "આઠ" to "8",
            "નવ" to "9",

            // Marathi
            "शुन्य" to "0",
            "एक" to "1",
            "दोन" to "2",
            "तीन" to "3",
            "चार" to "4",
            "पाच" to "5",
            "सहा" to "6",
            "सात" to "7",
            "आठ" to "8",
            "नऊ" to "9"
        )

        return Regex("\\S+").replace(lowered) { replacements[it.value] ?: it.value }
    }

    private fun loadGlobalEntries() {
        // The spinner shows alone until the query returns; success or failure then decides between
        // the list and the empty view.
        progressBar.visibility = View.VISIBLE
        layoutEmpty.visibility = View.GONE
        rvResults.visibility = View.GONE

        db.collection("customers")
            .orderBy("updatedAt", Query.Direction.DESCENDING)
            .get()
            .addOnSuccessListener { snapshot ->
                progressBar.visibility = View.GONE

                // Premium may have lapsed while the query ran, so the results are dropped and both
                // the list and the empty view stay hidden.
                if (!PremiumAccessHelper.isPremiumActive(this)) {
                    fullGlobalList.clear()
                    filteredList.clear()
                    adapter.notifyDataSetChanged()
                    layoutEmpty.visibility = View.GONE
                    rvResults.visibility = View.GONE
                    return@addOnSuccessListener
                }

                fullGlobalList.clear()

                // Due falls back from totalDue to dueAmount to 0.0, mobile from mobile to
                // displayMobile to the document id, and the first risk score counts no reports or
                // disputes until the entry lookup refines it.
                snapshot.documents.forEach { doc ->
                    val totalDue = doc.getDouble("totalDue")
                        ?: doc.getDouble("dueAmount")
                        ?: 0.0

                    val shopCount = doc.getLong("shopCount")?.toInt() ?: 0
                    val initialRiskScore = calculateRiskScore(shopCount, totalDue, 0, 0)
                    val initialRiskLevel = getRiskLevelFromScore(initialRiskScore)

                    fullGlobalList.add(
                        CustomerListItem(
                            customerId = doc.id,
                            name = doc.getString("customerName").orEmpty(),
                            mobile = doc.getString("mobile")
                                ?: doc.getString("displayMobile")
                                ?: doc.id,
                            photoUrl = doc.getString("photoUrl")
                                ?: doc.getString("photoUri")
                                ?: "",
                            dueAmount = totalDue,
                            profession = doc.getString("profession").orEmpty(),
                            lastVisitDate = doc.getString("lastVisitDate").orEmpty(),
                            entryOwnerUid = doc.getString("ownerUid").orEmpty(),
                            shopCount = shopCount,
                            riskLevel = initialRiskLevel,
                            riskScore = initialRiskScore
                        )
                    )

                    // Passes the slot just appended; the lookup later overwrites that slot, which
                    // is why fullGlobalList must keep its order until then.
                    loadSearchWarningData(
                        customerId = doc.id,
                        listIndex = fullGlobalList.lastIndex
                    )
                }

                // Reapplies whatever the user typed while loading rather than showing the
                // unfiltered list.
                filterResults(etSearch.text?.toString().orEmpty())
            }
            .addOnFailureListener { e ->
                progressBar.visibility = View.GONE
                layoutEmpty.visibility = View.VISIBLE
                rvResults.visibility = View.GONE
                toast(e.message ?: getString(R.string.search_customers_load_failed))
            }
    }

    /**
     * Recomputes one customer from its entries subcollection: the shop count is the number of
     * entries, the due is the sum of their dueAmount, and the photo is taken from the most
     * recently updated entry that has one. Then it counts approved and pending dispute reports
     * against each distinct entry owner before calling updateSearchRiskItem once.
     */
    private fun loadSearchWarningData(customerId: String, listIndex: Int) {
        db.collection("customers")
            .document(customerId)
            .collection("entries")
            .get()
            .addOnSuccessListener { entriesSnap ->
                if (listIndex < 0 || listIndex >= fullGlobalList.size) return@addOnSuccessListener

                val shopCount = entriesSnap.size()
                val grandTotal = entriesSnap.documents.sumOf { it.getDouble("dueAmount") ?: 0.0 }

                val latestPhotoUrl = entriesSnap.documents
                    .sortedByDescending { doc ->
                        doc.getLong("updatedAtMs")
                            ?: doc.getTimestamp("updatedAt")?.toDate()?.time
                            ?: 0L
                    }
                    .mapNotNull { doc ->
                        (doc.getString("photoUrl") ?: doc.getString("photoUri"))
                            ?.takeIf { url -> url.isNotBlank() }
                    }
                    .firstOrNull()
                    .orEmpty()

                val entryOwnerUids = entriesSnap.documents
                    .mapNotNull { doc -> doc.getString("ownerUid")?.takeIf { it.isNotBlank() } }
                    .distinct()

                // With no owner uid there is nothing to query, so the risk is updated with zero
                // reports; photoUrl keeps its default here.
                if (entryOwnerUids.isEmpty()) {
                    updateSearchRiskItem(listIndex, grandTotal, shopCount, 0, 0)
                    return@addOnSuccessListener
                }

                // Counters shared by the parallel report queries; all callbacks run on the main
                // thread, so the plain increments do not race.
                var remaining = entryOwnerUids.size
                var totalApprovedReported = 0
                var totalPendingDisputes = 0

                entryOwnerUids.forEach { ownerUid ->
                    db.collection("dispute_reports")
                        .whereEqualTo("reportedOwnerUid", ownerUid)
                        .get()
                        .addOnSuccessListener { reportsSnap ->
                            reportsSnap.documents.forEach { report ->
                                val status = report.getString("status").orEmpty().trim().lowercase()
                                when (status) {
                                    "approved" -> totalApprovedReported++
                                    "pending" -> totalPendingDisputes++
                                }
                            }
                        }
                        .addOnCompleteListener {
                            // Runs whether the query succeeded or failed, so a failed owner lookup
                            // still counts down and the final update still fires, just without
                            // that owner's reports.
                            remaining--
                            if (remaining <= 0) {
                                updateSearchRiskItem(
                                    listIndex = listIndex,
                                    dueAmount = grandTotal,
                                    shopCount = shopCount,
                                    reportCount = totalApprovedReported,
                                    pendingDisputeCount = totalPendingDisputes,
                                    photoUrl = latestPhotoUrl
                                )
                            }
                        }
                }
            }
    }

    /**
     * A blank photoUrl keeps the item's current photo. Each call re-runs the filter so the visible
     * list picks up the new risk.
     */
    private fun updateSearchRiskItem(
        listIndex: Int,
        dueAmount: Double,
        shopCount: Int,
        reportCount: Int,
        pendingDisputeCount: Int,
        photoUrl: String = ""
    ) {
        // Guards against the list having shrunk since the lookup began.
        if (listIndex in fullGlobalList.indices) {
            val riskScore = calculateRiskScore(
                shopCount = shopCount,
                dueAmount = dueAmount,
                reportCount = reportCount,
                pendingDisputeCount = pendingDisputeCount
            )
            val riskLevel = getRiskLevelFromScore(riskScore)

            val current = fullGlobalList[listIndex]

            fullGlobalList[listIndex] = current.copy(
                dueAmount = dueAmount,
                photoUrl = photoUrl.ifBlank { current.photoUrl },
                shopCount = shopCount,
                reportCount = reportCount,
                pendingDisputes = pendingDisputeCount,
                riskLevel = riskLevel,
                riskScore = riskScore
            )

            filterResults(etSearch.text?.toString().orEmpty())
        }
    }

    /**
     * An empty query shows the whole list. Otherwise an item matches when its name or profession
     * contains the normalized or transliterated query, or its mobile digits contain the query's
     * digits. Example: query "Ram 98" gives text "ram 98" and digits "98"; a customer named
     * "Ramesh" whose mobile holds "98" matches through the mobile alone.
     */
    private fun filterResults(query: String) {
        val cleanQuery = query.trim()
        val normalizedQuery = normalizeSearchText(cleanQuery)

        val transliteratedQuery = normalizeSearchText(
            transliterateIndicToEnglish(cleanQuery)
        )

        val digitsQuery = cleanQuery.filter { it.isDigit() }

        // Whitespace-only input trims to empty on both counts, so it also shows everything.
        val filtered = if (normalizedQuery.isEmpty() && digitsQuery.isEmpty()) {
            fullGlobalList
        } else {
            fullGlobalList.filter { item ->
                val normalizedName = normalizeSearchText(item.name)
                val normalizedMobile = item.mobile.filter { it.isDigit() }
                val normalizedProfession = normalizeSearchText(item.profession)

                val nameMatch =
                    normalizedQuery.isNotEmpty() &&
                            (
                                    normalizedName.contains(normalizedQuery) ||
                                            normalizedName.contains(transliteratedQuery)
                                    )

                val mobileMatch =
                    digitsQuery.isNotEmpty() &&
                            normalizedMobile.contains(digitsQuery)

                val professionMatch =
                    normalizedQuery.isNotEmpty() &&
                            (
                                    normalizedProfession.contains(normalizedQuery) ||
                                            normalizedProfession.contains(transliteratedQuery)
                                    )

                nameMatch || mobileMatch || professionMatch
            }
        }

        filteredList.clear()
        filteredList.addAll(filtered)
        adapter.notifyDataSetChanged()

        // Called on every filter, including the refreshes from background risk updates; the
        // throttle inside keeps those from writing a log entry each time.
        logSearchIfNeeded(cleanQuery, filteredList.size)

        val isEmpty = filteredList.isEmpty()
        layoutEmpty.visibility = if (isEmpty) View.VISIBLE else View.GONE
        rvResults.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    private fun logSearchIfNeeded(query: String, resultCount: Int) {
        val cleanQuery = query.trim()

        // Queries shorter than three characters are never logged.
        if (cleanQuery.length < 3) return

        val now = System.currentTimeMillis()

        // Skip logging the same query again within five seconds.
        if (cleanQuery == lastLoggedQuery && now - lastLogTimeMs < 5000L) return

        // These are updated before the signed-in check, so a query skipped for lack of a user
        // still blocks the same query for five seconds.
        lastLoggedQuery = cleanQuery
        lastLogTimeMs = now

        val user = FirebaseAuth.getInstance().currentUser ?: return

        val logPayload = hashMapOf(
            "searchedByUid" to user.uid,
            "searchedByEmail" to (user.email ?: ""),
            "query" to cleanQuery,
            "queryDigits" to cleanQuery.filter { it.isDigit() },
            "resultCount" to resultCount,
            "createdAt" to FieldValue.serverTimestamp(),
            "createdAtMs" to now
        )

        // document() creates an auto-id, and the result of the write is not observed.
        db.collection("search_logs")
            .document()
            .set(logPayload)
    }

    /**
     * Adds four banded parts whose maximums (30, 30, 25, 15) total exactly 100. Example: 3 shops
     * give 22, a due of 20000 gives 16, one approved report gives 10 and no pending disputes give
     * 0, for a score of 48.
     */
    private fun calculateRiskScore(
        shopCount: Int,
        dueAmount: Double,
        reportCount: Int,
        pendingDisputeCount: Int
    ): Int {
        val shopRisk = when {
            shopCount >= 5 -> 30
            shopCount >= 3 -> 22
            shopCount >= 2 -> 14
            shopCount >= 1 -> 6
            else -> 0
        }

        // Uses the absolute due, so a negative balance is scored like a positive one of the same
        // size.
        val absDue = abs(dueAmount)
        val dueRisk = when {
            absDue >= 100000 -> 30
            absDue >= 50000 -> 24
            absDue >= 15000 -> 16
            absDue >= 5000 -> 8
            absDue > 0 -> 4
            else -> 0
        }

        val reportRisk = when {
            reportCount >= 5 -> 25
            reportCount >= 3 -> 18
            reportCount >= 1 -> 10
            else -> 0
        }

        val disputeRisk = when {
            pendingDisputeCount >= 5 -> 15
            pendingDisputeCount >= 3 -> 10
            pendingDisputeCount >= 1 -> 6
            else -> 0
        }

        return (shopRisk + dueRisk + reportRisk + disputeRisk).coerceIn(0, 100)
    }

    /**
     * Example: 48 is at least 30 and under 55, so it maps to MEDIUM; 80 and above is EXTREME.
     */
    private fun getRiskLevelFromScore(score: Int): String {
        return when {
            score >= 80 -> "EXTREME"
            score >= 55 -> "HIGH"
            score >= 30 -> "MEDIUM"
            else -> "LOW"
        }
    }

    /**
     * Plain substring replacement, applied in the map's insertion order, so a later key is matched
     * against text already changed by earlier ones. Lowercasing affects only Latin letters here.
     */
    private fun transliterateIndicToEnglish(value: String): String {
        var result = value.lowercase(Locale.ROOT)

        val replacements = mapOf(
            // Hindi
            "मीना" to "meena",
            "मिना" to "meena",
            "शर्मा" to "sharma",
            "पापा" to "papa",
            "न्यू" to "new",
            "पोलर" to "polar",
            "सुरेश" to "suresh",
            "रमेश" to "ramesh",
            "वर्मा" to "varma",
            "विजय" to "vijay",
            "टेम्पे" to "tempe",
            "पिकअप" to "pickup",

            // Gujarati
            "મેકેનિક" to "mechanic",
            "પોલર" to "polar",
            "સુરેશ" to "suresh",
            "રમેશ" to "ramesh",
            "વર્મા" to "varma",

            // Common phrases
            "मीना शर्मा" to "meena sharma",
            "मिना शर्मा" to "meena sharma"
        )

        replacements.forEach { (from, to) ->
            result = result.replace(from, to)
        }

        return result
    }

    /**
     * Trims, lowercases with the root locale and collapses whitespace runs to one space, so "  Ram
     * Lal " becomes "ram lal".
     */
    private fun normalizeSearchText(value: String): String {
        return value.trim()
            .lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}

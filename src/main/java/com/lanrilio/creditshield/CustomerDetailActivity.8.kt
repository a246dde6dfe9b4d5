package com.lanrilio.creditshield

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale

class CustomerDetailActivity : AppCompatActivity() {

    // Uses the stored key when present, otherwise maps an English, Hindi or Gujarati profession name to a key.
    private fun resolveProfessionKey(rawKey: String, rawProfession: String): String {
        val key = rawKey.trim().lowercase()
        // A non-blank stored key wins and is not checked against the known keys, so an
        // unrecognised key skips the name lookup and gets the fallback label from the callers.
        if (key.isNotBlank()) return key

        // Matching uses the trimmed, lowercased name, so "  Mason " also resolves. The stored key
        // spellings such as "daily_labour" are accepted here too. Unknown text yields an empty
        // key.
        return when (rawProfession.trim().lowercase()) {
            "mason", "मिस्त्री", "મેસન" -> "mason"
            "wireman", "वायरमैन", "વાયરમેન" -> "wireman"
            "electrician", "इलेक्ट्रिशियन", "ઇલેક્ટ્રિશિયન" -> "electrician"
            "carpenter", "\u092c\u0922\u093c\u0908", "सुतार", "સુથાર" -> "carpenter"
            "painter", "पेंटर", "પેઇન્ટર" -> "painter"
            "welder", "वेल्डर", "વેલ્ડર" -> "welder"
            "plumber", "प्लंबर", "પ્લમ્બર" -> "plumber"
            "daily labour", "\u0926\u0948\u0928\u093f\u0915 \u092e\u091c\u093c\u0926\u0942\u0930", "દૈનિક મજૂર" -> "daily_labour"
            "tile worker", "टाइल वर्कर", "ટાઇલ કામદાર" -> "tile_worker"
            "daily_labour" -> "daily_labour"
            "tile_worker" -> "tile_worker"
            "labour contractor", "\u092e\u091c\u093c\u0926\u0942\u0930 \u0920\u0947\u0915\u0947\u0926\u093e\u0930", "મજૂર કોન્ટ્રાક્ટર" -> "labour_contractor"
            "civil contractor", "सिविल कॉन्ट्रैक्टर", "સિવિલ કોન્ટ્રાક્ટર" -> "civil_contractor"
            "daily customer", "दैनिक ग्राहक", "દૈનિક ગ્રાહક" -> "daily_customer"
            "labour_contractor" -> "labour_contractor"
            "civil_contractor" -> "civil_contractor"
            "daily_customer" -> "daily_customer"
            "farmer", "किसान", "ખેડૂત" -> "farmer"
            "driver", "ड्राइवर", "ડ્રાઈવર" -> "driver"
            "mechanic", "मैकेनिक", "મિકેનિક" -> "mechanic"
            "technician", "\u091f\u0947\u0915\u094d\u0928\u0940\u0936\u093f\u092f\u0928", "ટેક્નિશિયન" -> "technician"
            "contractor", "कॉन्ट्रैक्टर", "કોન્ટ્રાક્ટર" -> "contractor"
            "supplier", "सप्लायर", "સપ્લાયર" -> "supplier"
            "fabricator", "फैब्रिकेटर", "ફેબ્રિકેટર" -> "fabricator"
            "shopkeeper", "दुकानदार", "દુકાનદાર" -> "shopkeeper"
            "other", "अन्य", "અન્ય" -> "other"
            "labor contractor" -> "labour_contractor"
            "interior contractor", "इंटीरियर कॉन्ट्रैक्टर", "ઇન્ટિરિયર કોન્ટ્રાક્ટર" -> "interior_contractor"
            "interior_contractor" -> "interior_contractor"
            else -> ""
        }
    }

    /**
     * Unknown or empty keys show the customer's own profession text untrimmed, or a dash when that
     * text is blank.
     */
    private fun getProfessionLabelFromResolvedData(rawKey: String, rawProfession: String): String {
        return when (resolveProfessionKey(rawKey, rawProfession)) {
            "mason" -> getString(R.string.profession_key_mason)
            "wireman" -> getString(R.string.profession_key_wireman)
            "electrician" -> getString(R.string.profession_key_electrician)
            "carpenter" -> getString(R.string.profession_key_carpenter)
            "painter" -> getString(R.string.profession_key_painter)
            "welder" -> getString(R.string.profession_key_welder)
            "plumber" -> getString(R.string.profession_key_plumber)
            "daily_labour" -> getString(R.string.profession_key_daily_labour)
            "tile_worker" -> getString(R.string.profession_key_tile_worker)
            "labour_contractor" -> getString(R.string.profession_key_labour_contractor)
            "civil_contractor" -> getString(R.string.profession_key_civil_contractor)
            "daily_customer" -> getString(R.string.profession_key_daily_customer)
            "farmer" -> getString(R.string.profession_key_farmer)
            "driver" -> getString(R.string.profession_key_driver)
            "mechanic" -> getString(R.string.profession_key_mechanic)
            "technician" -> getString(R.string.profession_key_technician)
            "contractor" -> getString(R.string.profession_key_contractor)
            "supplier" -> getString(R.string.profession_key_supplier)
            "fabricator" -> getString(R.string.profession_key_fabricator)
            "shopkeeper" -> getString(R.string.profession_key_shopkeeper)
            "other" -> getString(R.string.profession_key_other)
            "interior_contractor" -> getString(R.string.profession_key_interior_contractor)
            else -> if (rawProfession.isBlank()) getString(R.string.dash) else rawProfession
        }
    }

    /**
     * Unlike the resolved-data variant, an unknown key always gives a dash and never echoes free
     * text.
     */
    private fun getProfessionLabelFromKey(key: String): String {
        return when (key.trim().lowercase()) {
            "mason" -> getString(R.string.profession_key_mason)
            "wireman" -> getString(R.string.profession_key_wireman)
            "electrician" -> getString(R.string.profession_key_electrician)
            "carpenter" -> getString(R.string.profession_key_carpenter)
            "painter" -> getString(R.string.profession_key_painter)
            "welder" -> getString(R.string.profession_key_welder)
            "plumber" -> getString(R.string.profession_key_plumber)
            "daily_labour" -> getString(R.string.profession_key_daily_labour)
            "tile_worker" -> getString(R.string.profession_key_tile_worker)
            "labour_contractor" -> getString(R.string.profession_key_labour_contractor)
            "civil_contractor" -> getString(R.string.profession_key_civil_contractor)
            "daily_customer" -> getString(R.string.profession_key_daily_customer)
            "farmer" -> getString(R.string.profession_key_farmer)
            "driver" -> getString(R.string.profession_key_driver)
            "mechanic" -> getString(R.string.profession_key_mechanic)
            "technician" -> getString(R.string.profession_key_technician)
            "contractor" -> getString(R.string.profession_key_contractor)
            "supplier" -> getString(R.string.profession_key_supplier)
            "fabricator" -> getString(R.string.profession_key_fabricator)
            "shopkeeper" -> getString(R.string.profession_key_shopkeeper)
            "other" -> getString(R.string.profession_key_other)
            "interior_contractor" -> getString(R.string.profession_key_interior_contractor)
            else -> getString(R.string.dash)
        }
    }

    private fun getCurrencyText(amount: Double): String {
        // The formatted number is inserted into a localised template, so symbol placement comes
        // from string resources.
        return getString(R.string.currency_amount_format, formatAmount(amount))
    }

    private fun formatAmount(amount: Double): String {
        // Whole amounts drop the decimals, so 250.0 gives "250" and -3.0 gives "-3". NaN fails
        // this test and is printed by the format below.
        return if (amount % 1.0 == 0.0) {
            amount.toLong().toString()
        } else {
            // Fractional amounts always get two places, rounded: 250.5 gives "250.50", 0.125 gives
            // "0.13". The default locale may use a comma separator ("250,50"), while whole amounts
            // never depend on locale.
            String.format(Locale.getDefault(), "%.2f", amount)
        }
    }

    private fun toast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}

/*
 * Shows a bottom-sheet filter over a blurred backdrop and returns the chosen providers, car types
 * and seat counts to the caller. onCreate reads the backdrop image, the fare list and the three
 * earlier selections from the intent. addData turns the fares into three Filter lists with their
 * selected flags restored, and openFilterDialog binds those lists to grid adapters. Apply hands
 * control to applyClick, which packs the flagged names back into JSON arrays as the activity
 * result, while Cancel finishes without setting one.
 */
package com.app.bestride.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.bestride.ParentActivity
import com.app.bestride.R
import com.app.bestride.adapter.FilterAdapter
import com.app.bestride.customclasses.CustomButton
import com.app.bestride.listeners.OnItemClickListener
import com.app.bestride.model.Fares
import com.app.bestride.model.Filter
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONArray

class FilterActivity : ParentActivity() {
    /**
     * One Filter per distinct value found in fareList. Reset and Apply both act on these same
     * objects, which the adapters also show.
     */
    private var providerList: ArrayList<Filter> = arrayListOf()
    private var carTypeList: ArrayList<Filter> = arrayListOf()
    private var seatingList: ArrayList<Filter> = arrayListOf()
    /**
     * Incoming selections parsed from the JSON strings the caller passed. Only addData reads them,
     * to decide which Filter entries start selected.
     */
    var providerSelected = JSONArray()
    var carTypeSelected = JSONArray()
    var seatingSelected = JSONArray()
    private var bitmap: Bitmap? = null
    var fareList: ArrayList<Fares> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_filter)

        // All five extras are read unconditionally: the image bytes are forced non-null and each
        // selection string is parsed as a JSON array, so the caller must supply every one of them.
        val byteArray = intent.getByteArrayExtra("image")
        fareList = intent.getSerializableExtra("fare_list") as ArrayList<Fares>
        bitmap = BitmapFactory.decodeByteArray(byteArray!!, 0, byteArray.size)
        providerSelected = JSONArray(intent.getStringExtra("provider_list"))
        carTypeSelected = JSONArray(intent.getStringExtra("car_type_list"))
        seatingSelected = JSONArray(intent.getStringExtra("seating_list"))

        findViewById<ImageView>(R.id.imgBgBlur).setImageBitmap(bitmap)
        // The lists are filled before the dialog opens because openFilterDialog hands them
        // straight to the adapters.
        addData()
        openFilterDialog()
    }

    /**
     * Builds the three option lists in fareList order, one entry per first occurrence of each
     * value, marked selected when that value appears in the matching incoming array. For example,
     * fares with providers A, B, A and providerSelected ["B"] give providerList A (unselected), B
     * (selected).
     */
    private fun addData() {
        val uniqueProviders =
            fareList.distinctBy { it.provider } as ArrayList<Fares>
        uniqueProviders.forEach {
            var isSelected = false
            for (i in 0 until providerSelected.length()) {
                // Providers are matched against the string form of each array element, while seat
                // counts and car types below are compared with the element as stored.
                if (it.provider == providerSelected.get(i).toString()) {
                    isSelected = true
                    break
                }
            }
            providerList.add(Filter(it.provider, isSelected))
        }
        val uniqueSeatings =
            fareList.distinctBy { it.passangerCapacity } as ArrayList<Fares>
        uniqueSeatings.forEach {
            var isSelected = false
            for (i in 0 until seatingSelected.length()) {
                if (it.passangerCapacity == seatingSelected.get(i)) {
                    isSelected = true
                    break
                }
            }
            seatingList.add(Filter(it.passangerCapacity, isSelected))
        }
        val uniqueCarTypes = fareList.distinctBy { it.type } as ArrayList<Fares>
        uniqueCarTypes.forEach {
            var isSelected = false
            for (i in 0 until carTypeSelected.length()) {
                if (it.type == carTypeSelected.get(i)) {
                    isSelected = true
                    break
                }
            }
            carTypeList.add(Filter(it.type, isSelected))
        }
    }

    @SuppressLint("InflateParams")
    private fun openFilterDialog() {
        val mActivity = this

        val mBottomSheetDialog = BottomSheetDialog(mActivity)

        val dialogView: View =
            LayoutInflater.from(mActivity).inflate(R.layout.dialog_filter, null)

        val tvReset: TextView = dialogView.findViewById(R.id.tvReset)
        val tvCancle: TextView = dialogView.findViewById(R.id.tvCancle)
        val customBtnApply: CustomButton = dialogView.findViewById(R.id.customBtnApply)
        val recyclerProvider: RecyclerView = dialogView.findViewById(R.id.recyclerProvider)
        val recyclerCarType: RecyclerView = dialogView.findViewById(R.id.recyclerCarType)
        val recyclerSeating: RecyclerView = dialogView.findViewById(R.id.recyclerSeating)

        // Each group is laid out three options per row.
        recyclerProvider.layoutManager = GridLayoutManager(mActivity, 3)
        recyclerCarType.layoutManager = GridLayoutManager(mActivity, 3)
        recyclerSeating.layoutManager = GridLayoutManager(mActivity, 3)
        val providerAdapter =
            FilterAdapter(mActivity, providerList, object : OnItemClickListener {
                @SuppressLint("NotifyDataSetChanged")
                override fun onItemClick(position: Int) {


                }
            })
        recyclerProvider.adapter = providerAdapter
        val carAdapter =
            FilterAdapter(mActivity, carTypeList, object : OnItemClickListener {
                @SuppressLint("NotifyDataSetChanged")
                override fun onItemClick(position: Int) {


                }
            })
        recyclerCarType.adapter = carAdapter

        val seatingAdapter =
            FilterAdapter(mActivity, seatingList, object : OnItemClickListener {
                @SuppressLint("NotifyDataSetChanged")
                override fun onItemClick(position: Int) {


                }
            })
        recyclerSeating.adapter = seatingAdapter

        // Cancel closes the sheet and finishes with a fade without calling setResult, so the
        // caller gets the default canceled result.
        tvCancle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mBottomSheetDialog.dismiss()
                killActivity(this@FilterActivity)

            }
        })
        // The listener is attached to the button's inner llCustom view, not to the CustomButton
        // itself.
        customBtnApply.llCustom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mBottomSheetDialog.dismiss()

                applyClick()
            }
        })
        // Reset only clears the flags in place and redraws the three grids. Nothing is returned
        // until Apply is pressed.
        tvReset.setOnClickListener(object : View.OnClickListener {
            @SuppressLint("NotifyDataSetChanged")
            override fun onClick(v: View?) {
                providerList.forEach { it.isSelected = false }
                providerAdapter.list = providerList
                providerAdapter.notifyDataSetChanged()

                carTypeList.forEach { it.isSelected = false }
                carAdapter.list = carTypeList
                carAdapter.notifyDataSetChanged()

                seatingList.forEach { it.isSelected = false }
                seatingAdapter.list = seatingList
                seatingAdapter.notifyDataSetChanged()
            }

        })

        mBottomSheetDialog.setContentView(dialogView)
        // Back and outside touches cannot dismiss the sheet, so the user leaves only through
        // Cancel or Apply.
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.setCanceledOnTouchOutside(false)
        mBottomSheetDialog.show()
    }

    /**
     * Finishes the given activity with a fade when it is not null; Cancel uses it.
     */
    private fun killActivity(activity: Activity?) {
        if (activity != null) {
            activity.finish()
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * Collects the name of every entry whose isSelected flag is set when Apply is pressed, keeping
     * list order. The three arrays go back as JSON strings under the same keys onCreate read, so
     * the caller can pass them straight back next time. An empty selection yields "[]".
     */
    private fun applyClick() {
        val selectedProviders = JSONArray()
        providerList.forEach {
            if (it.isSelected) {
                selectedProviders.put(it.name)
            }
        }

        val selectedCarTypes = JSONArray()
        carTypeList.forEach {
            if (it.isSelected) {
                selectedCarTypes.put(it.name)
            }
        }

        val selectedSeatings = JSONArray()
        seatingList.forEach {
            if (it.isSelected) {
                selectedSeatings.put(it.name)
            }
        }
        val i = Intent()
        i.putExtra("provider_list", selectedProviders.toString())
        i.putExtra("car_type_list", selectedCarTypes.toString())
        i.putExtra("seating_list", selectedSeatings.toString())
        setResult(Activity.RESULT_OK, i)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }


}

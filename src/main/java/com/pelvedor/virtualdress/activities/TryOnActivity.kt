/*
 * Shows the chosen avatar dressed in the chosen clothing, and lets the user change the clothing,
 * add it to the cart, check out, or save the visible frame as a PNG. In 2D mode the dressed
 * picture comes from the first Parse "ArAvatar" row whose avatarId and clothId match the session's
 * avatar and clothes. That query runs two seconds after the loader overlay appears, and its
 * callback hides the loader. In 3D mode a bitmap already held by sessionController is shown and
 * the hanger button is hidden. Saving starts in checkLocalSelfPermissions, which either captures
 * the frame at once or leaves it to onRequestPermissionsResult.
 */
package com.pelvedor.virtualdress.activities

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.pelvedor.virtualdress.R
import com.pelvedor.virtualdress.base.BaseActivity
import com.pelvedor.virtualdress.dialogs.AvatarDialog
import com.pelvedor.virtualdress.dialogs.CartDialog
import com.pelvedor.virtualdress.models.ArAvatarModel
import com.pelvedor.virtualdress.models.ClothesModel
import com.bumptech.glide.Glide
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class TryOnActivity : BaseActivity() {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the result of this storage
     * request.
     */
    private val storagePermission = 102
    /**
     * Assigned each time the hanger sheet opens, before show, because that sheet's callback
     * dismisses it through this field.
     */
    lateinit var avatarDialog: AvatarDialog
    private var cartCount = 0
    /**
     * Assigned each time the cart sheet opens, before show, because that sheet's callback
     * dismisses it through this field.
     */
    private lateinit var cartDialog: CartDialog
    /**
     * Read from the "is3d" extra in init and passed to addItemToCart and CartDialog, so cart
     * entries and the sheet follow the current mode.
     */
    private var is3d = false
    override fun onCreate(savedInstanceState: Bundle?) {
        // Its sheets are built when opened, with their callbacks, so none is restored from the
        // saved state (they have no constructor the framework could call).
        super.onCreate(null)
        setContentView(R.layout.activity_try_on)
        init()
    }

    private fun init() {
        // Without the extra the screen runs in 2D mode.
        is3d = intent.getBooleanExtra("is3d", false)

        if (is3d) {
            findViewById<ImageView>(R.id.arAvatarIV).setImageBitmap(sessionController.capturedOutfit3d)
            findViewById<ImageView>(R.id.hangerIV).visibility = View.GONE
            findViewById<AppCompatTextView>(R.id.nameTV).text = "@3DExample"
        }
        else{
            // The loader stays visible until getArAvatarImage's callback hides it, whether the
            // query found a row or failed.
            showLoader()

            Handler().postDelayed({
                getArAvatarImage(sessionController.clothesModel.objectId,sessionController.avatarModel.objectId)
            }, 2000)

            findViewById<AppCompatTextView>(R.id.nameTV).text = "@${sessionController.avatarModel.title}"
            // The plain avatar image fills both image views until the dressed picture arrives, so
            // loadAvatarImage's swap never shows an empty view.
            Glide.with(this).load(sessionController.avatarModel.image)
                .into(findViewById(R.id.arAvatarTempIV))
            Glide.with(this).load(sessionController.avatarModel.image)
                .into(findViewById(R.id.arAvatarIV))
        }

        // Animated GIF shown inside the loader overlay.
        Glide.with(this).asGif().load(R.drawable.topsun_bazar).into(findViewById(R.id.ivProgress))
        Glide.with(this).load(sessionController.storeModel.image).into(findViewById(R.id.brandIV))

        findViewById<ImageView>(R.id.closeIV).setOnClickListener {
            onBackPressed()
        }
        findViewById<ImageView>(R.id.hangerIV).setOnClickListener {
            setupHangerBottomSheet()
        }
        findViewById<ImageView>(R.id.addCartIV).setOnClickListener {
            // An item already in the cart is added directly; otherwise the cart sheet is shown first
            val isItemAdded = sessionController.cartList.any { data ->
                data.clothesModel?.objectId == sessionController.clothesModel.objectId
            }
            if (isItemAdded) {
                sessionController.addItemToCart(is3d)
                setCartCount()
            } else {
                setupAddToCartBottomSheet(true)
            }
        }
        findViewById<ImageView>(R.id.infoIV).setOnClickListener {
            setupAddToCartBottomSheet(true)
        }
        // Checkout empties the cart and adds only the current item, so the cart screen opens with
        // exactly one entry whatever was in the cart before.
        findViewById<ImageView>(R.id.checkoutIV).setOnClickListener {
            sessionController.cartList.clear()
            sessionController.addItemToCart(is3d)
            startActivity(Intent(this, CartActivity::class.java))
        }
        findViewById<ImageView>(R.id.downloadIV).setOnClickListener {
            checkLocalSelfPermissions()
        }
    }

    private fun checkLocalSelfPermissions() {
        // Below Android 10 both storage permissions must be granted before the frame is captured;
        // otherwise they are requested together and the result is handled in
        // onRequestPermissionsResult. From Android 10 the MediaStore save needs neither.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Captures the frame layout at its current size, so the saved picture is what that
            // layout shows now.
            saveImage(getBitmapFromView(findViewById<RelativeLayout>(R.id.frame)))
        } else {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                storagePermission
            )

        }
    }


    /**
     * Builds and starts the query on the UI thread, and Parse delivers the result to the callback
     * later. Both ids are compared through whereMatches, which matches each column against a
     * regular expression.
     */
    fun getArAvatarImage(clothingId: String, avatarId: String) {
        runOnUiThread {
            val query = ParseQuery.getQuery<ParseObject>("ArAvatar")
            query.whereMatches("avatarId", avatarId)
            query.whereMatches("clothId", clothingId)
            val model = ArAvatarModel()
            // If nothing matches, the query fails, or the row has no image file, the current
            // picture stays unchanged and only the loader is hidden.
            query.getFirstInBackground { arAvatar: ParseObject?, e: ParseException? ->
                hideLoader()
                if (e == null && arAvatar != null) {
                    model.objectId = arAvatar.objectId
                    if (arAvatar.has("image") && arAvatar.getParseFile("image") != null) {
                        model.image =
                            arAvatar.getParseFile("image")!!.url
                        loadAvatarImage(model.image)
                    }
                }
            }
        }
    }

    /**
     * Hides a reload by swapping views. arAvatarTempIV, still holding the previous picture, is
     * shown while arAvatarIV loads the new URL. After 500 ms the views swap back, and the temp
     * view loads the same URL so it matches at the next swap.
     */
    fun loadAvatarImage(image: String)
    {
        findViewById<ImageView>(R.id.arAvatarIV).visibility = View.GONE
        findViewById<ImageView>(R.id.arAvatarTempIV).visibility = View.VISIBLE
        Glide.with(this).load(image)
            .into(findViewById(R.id.arAvatarIV))
        Handler().postDelayed({
            findViewById<ImageView>(R.id.arAvatarIV).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.arAvatarTempIV).visibility = View.GONE
            Glide.with(this).load(image)
                .into(findViewById(R.id.arAvatarTempIV))
        }, 500)
    }

    fun showLoader()
    {
        // The overlay is shown by showLoader and hidden again by hideLoader.
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.VISIBLE
    }
    fun hideLoader()
    {
        findViewById<RelativeLayout>(R.id.loProgress).visibility = View.INVISIBLE
    }

    /**
     * Draws the view into a new bitmap of its laid-out size. At 1080 by 1920 pixels, ARGB_8888's
     * four bytes per pixel come to 8,294,400 bytes. A view not yet laid out has zero width, and
     * createBitmap rejects a zero size.
     */
    private fun getBitmapFromView(view: View): Bitmap {
        val returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(returnedBitmap)
        view.draw(canvas)
        return returnedBitmap
    }


    fun saveImage(bitmap: Bitmap) {

    // Names have one-second resolution, so two saves in the same second get the same name.
    val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

    // Default message, replaced by the "saveImage" string from utils when that string is
    // non-empty.
    var msg = "Photo save successfully."

        // On API 29+ the image goes through MediaStore under Pictures/<app name>/, so no file path
        // is built; the stream is compressed as PNG, as its MIME type says.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val contentValues = ContentValues()
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timeStamp)
            contentValues.put(
                MediaStore.MediaColumns.MIME_TYPE, "image/png")
            contentValues.put(
                MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + getString(
                    R.string.app_name) + "/")
            val imageUri: Uri =
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)!!
            val fos = contentResolver.openOutputStream(imageUri)!!
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
            // Asks the media scanner to index the new entry so gallery apps can list it.
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri))
            Handler().postDelayed({
                hideLoader()
            }, 3000)
            if(utils.getString("saveImage").isNullOrEmpty().not())
            {
                msg = utils.getString("saveImage")
            }
            Toast.makeText(
                this,
                msg,
                Toast.LENGTH_SHORT
            )
                .show()
        }
        else {
            showLoader()
            // Below Android 10 the file goes into a folder named after the app at the root of
            // external storage. mkdirs creates the folder when it is missing and changes nothing
            // when it already exists.
            val root: String = Environment.getExternalStorageDirectory().toString()
            val myDir = File("$root/" + getString(R.string.app_name))
            myDir.mkdirs()
            val fname = "$timeStamp.png"
            val file = File(myDir, fname)
            // Deleting a file left by an earlier save in the same second lets the new capture take
            // its name.
            if (file.exists()) {
                file.delete()
            }
            val out = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            Handler().postDelayed({
                hideLoader()
            }, 3000)
            // The toast is not shown here but later, when the media scan finishes.
            mountImage(file.absolutePath)
        }
    }

    /**
     * Has the written file scanned so it appears in gallery apps, then reports success. The scan
     * callback need not run on the main thread, so the toast is posted with runOnUiThread.
     */
    private fun mountImage(absolutePath: String) {

        var msg = "Photo save successfully."
        // The message is fixed before the scan starts and only shown when the scan completes.
        if(utils.getString("saveImage").isNullOrEmpty().not())
        {
            msg = utils.getString("saveImage")
        }

        MediaScannerConnection.scanFile(
            this, arrayOf(absolutePath),
            null
        ) { _, _ ->
            runOnUiThread {
                Toast.makeText(
                    this,
                    msg,
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }


    /**
     * Choosing clothing in the sheet replaces the session's current clothes, then fetches the
     * matching dressed picture with the same loader and two-second delay as init.
     */
    private fun setupHangerBottomSheet() {
        avatarDialog = AvatarDialog(this, object : AvatarDialog.UpdateActivity{
            override fun update(clothesModel: ClothesModel) {
                avatarDialog.dismiss()
                sessionController.clothesModel = clothesModel
                showLoader()
                Handler().postDelayed({
                    getArAvatarImage(clothesModel.objectId,sessionController.avatarModel.objectId)
                }, 2000)
            }
        })
        avatarDialog.show(supportFragmentManager, "hanger")
    }
    private fun setupAddToCartBottomSheet(isAddToCart: Boolean) {
        // Both callers pass true for isAddToCart. Confirming in the sheet adds the current item in
        // the current mode and refreshes the badge.
        cartDialog = CartDialog(this,is3d, isAddToCart, object : CartDialog.UpdateCart{
            override fun onAdd(add: Boolean) {
                cartDialog.dismiss()
                sessionController.addItemToCart(is3d)
                setCartCount()
            }
        })
        cartDialog.show(supportFragmentManager, "cart")
    }
    /**
     * The badge shows the cart list's size, so three entries show "3". An empty list hides the
     * badge instead of showing "0".
     */
    private fun setCartCount()
    {
        if(sessionController.cartList.size > 0)
        {
            findViewById<AppCompatTextView>(R.id.countTv).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(R.id.countTv).text = sessionController.cartList.size.toString()
        }
        else{
            findViewById<AppCompatTextView>(R.id.countTv).visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Recounts on every return to the foreground, so the badge follows the shared cart list
        // after another screen changes it.
        setCartCount()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            storagePermission -> {
                // The frame is captured only when every requested permission was granted.
                // Otherwise a message explains that all of them are needed.
                if (grantResults.all {
                        it == PackageManager.PERMISSION_GRANTED
                    }) {
                    saveImage(getBitmapFromView(findViewById<RelativeLayout>(R.id.frame)))
                } else {
                    val builder = AlertDialog.Builder(this)
                    // The dialog cannot be cancelled, so only its OK button closes it, and that
                    // button decides whether to ask again.
                    builder.setCancelable(false)
                    builder.setTitle(R.string.app_name)
                    builder.setMessage("All permissions are required")
                    builder.setPositiveButton(
                        "OK"
                    ) { dialog, _ ->
                        dialog.dismiss()
                        // Dismissing asks again while Android still shows the request, so the
                        // dialog repeats until the permissions are granted or no longer asked for.
                        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(this, it) })
                            checkLocalSelfPermissions()
                    }.show()
                }
            }
        }
    }
}

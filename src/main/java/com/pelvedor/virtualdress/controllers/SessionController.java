/*
 * Holds app-wide session state in one lazily created instance: fetched string and image
 * ParseObjects, the 2D and 3D clothes catalogs, the current selections, measurements, user,
 * avatar, store and cart. Screens read and replace these values through getters and setters. The
 * getters return the live objects, so a change made through one caller is seen by every other
 * caller. addItemToCart builds cart entries from the current clothes and measurement selections,
 * and clearCart resets them. getImage looks up an image URL by component name in the images list.
 */
package com.pelvedor.virtualdress.controllers;

import android.graphics.Bitmap;

import com.pelvedor.virtualdress.models.AppImageModel;
import com.pelvedor.virtualdress.models.AvatarModel;
import com.pelvedor.virtualdress.models.CartModel;
import com.pelvedor.virtualdress.models.Clothes3dModel;
import com.pelvedor.virtualdress.models.ClothesModel;
import com.pelvedor.virtualdress.models.MeasurementModel;
import com.pelvedor.virtualdress.models.StoreModel;
import com.pelvedor.virtualdress.models.TempMeasurement;
import com.pelvedor.virtualdress.models.UserModel;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

public class SessionController {
    /**
     * Set by the first getInstance call. The constructor is public, so an instance made with new
     * does not share this state.
     */
    private static SessionController sessionController;
    /**
     * Utils.setText and Utils.getString search these entries by "componentName" and read their
     * "text".
     */
    private List<ParseObject> stringList = new ArrayList<>();
    /**
     * getImage searches these entries; each one may carry a "componentName" and an "image" file.
     */
    private List<ParseObject> imagesList = new ArrayList<>();
    private ArrayList<ClothesModel> clothesList = new ArrayList<>();
    private ArrayList<Clothes3dModel> clothes3dList = new ArrayList<>();
    private ArrayList<CartModel> cartList = new ArrayList<>();
    private MeasurementModel measurementModel = new MeasurementModel();
    /**
     * Both dialog flags start false and change only through their setters.
     */
    private boolean is2dDialogShown = false;
    private boolean is3dDialogShown = false;
    private StoreModel storeModel = new StoreModel();
    private ClothesModel clothesModel = new ClothesModel();
    private Clothes3dModel clothes3dModel = new Clothes3dModel();
    private TempMeasurement tempMeasurement = new TempMeasurement();
    private AppImageModel backgroundImage = new AppImageModel();
    private AvatarModel avatarModel = new AvatarModel();
    private UserModel userModel = new UserModel();
    /**
     * Starts as "male" until setGender replaces it.
     */
    private String gender = "male";
    /**
     * Stays null until setCapturedOutfit3d is called.
     */
    private Bitmap capturedOutfit3d;
    /**
     * Both entered values start at 0 until they are set.
     */
    private int enteredWeight = 0;
    private int enteredHeight = 0;
    public SessionController() {
    }

    /**
     * The first call creates the instance, and later calls return that same object.
     */
    public static SessionController getInstance() {
        if (sessionController == null) {
            sessionController = new SessionController();
        }
        return sessionController;
    }

    public ArrayList<ClothesModel> getClothesList() {
        return clothesList;
    }

    public void setClothesList(ArrayList<ClothesModel> clothesList) {
        // The field holds the caller's list itself, so later changes to it are shared.
        this.clothesList = clothesList;
    }

    public StoreModel getStoreModel() {
        return storeModel;
    }

    public void setStoreModel(StoreModel storeModel) {
        this.storeModel = storeModel;
    }

    public ClothesModel getClothesModel() {
        return clothesModel;
    }

    public void setClothesModel(ClothesModel clothesModel) {
        this.clothesModel = clothesModel;
    }

    public AvatarModel getAvatarModel() {
        return avatarModel;
    }

    public void setAvatarModel(AvatarModel avatarModel) {
        this.avatarModel = avatarModel;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public void setUserModel(UserModel userModel) {
        this.userModel = userModel;
    }

    public int getEnteredWeight() {
        return enteredWeight;
    }

    public void setEnteredWeight(int enteredWeight) {
        this.enteredWeight = enteredWeight;
    }

    public MeasurementModel getMeasurementModel() {
        return measurementModel;
    }

    public void setMeasurementModel(MeasurementModel measurementModel) {
        this.measurementModel = measurementModel;
    }

    /**
     * For 3D items the fields of the current 3D selection are copied into a new clothesModel
     * before it goes into the cart, with description left empty. The same clothesModel and
     * measurementModel objects are stored in each CartModel, so later edits to either show up in
     * earlier cart entries unless they are replaced first.
     */
    public void addItemToCart(boolean is3D) {
        if (is3D){
            // Reassigning the field means getClothesModel also returns this converted copy
            // afterward, so the previous 2D selection is replaced.
            clothesModel = new ClothesModel();
            clothesModel.setObjectId(clothes3dModel.getObjectId());
            clothesModel.setTitle(clothes3dModel.getTitle());
            clothesModel.setImage(clothes3dModel.getImage());
            clothesModel.setDescription("");
            clothesModel.setPrice(clothes3dModel.getPrice());
        }
        cartList.add(new CartModel(clothesModel, measurementModel));
    }

    /**
     * Returns the live list, so items a caller adds or removes change the cart directly.
     */
    public ArrayList<CartModel> getCartList() {
        return cartList;
    }

    /**
     * A new MeasurementModel is created instead of editing the old one, because that object is
     * shared with cart entries. clothesModel and the other selections keep their values.
     */
    public void clearCart() {
        measurementModel = new MeasurementModel();
        cartList.clear();
    }

    /**
     * Stores the caller's list itself. A null list is accepted; Utils.setText then does nothing,
     * and Utils.getString returns "".
     */
    public void setStringList(List<ParseObject> stringList) {
        this.stringList = stringList;
    }

    public List<ParseObject> getStringList() {
        return stringList;
    }

    public Bitmap getCapturedOutfit3d() {
        return capturedOutfit3d;
    }

    public void setCapturedOutfit3d(Bitmap capturedOutfit3d) {
        this.capturedOutfit3d = capturedOutfit3d;
    }

    public ArrayList<Clothes3dModel> getClothes3dList() {
        return clothes3dList;
    }

    public void setClothes3dList(ArrayList<Clothes3dModel> clothes3dList) {
        this.clothes3dList = clothes3dList;
    }

    public Clothes3dModel getClothes3dModel() {
        return clothes3dModel;
    }

    public void setClothes3dModel(Clothes3dModel clothes3dModel) {
        this.clothes3dModel = clothes3dModel;
    }

    public int getEnteredHeight() {
        return enteredHeight;
    }

    public void setEnteredHeight(int enteredHeight) {
        this.enteredHeight = enteredHeight;
    }

    public boolean isIs2dDialogShown() {
        return is2dDialogShown;
    }

    public void setIs2dDialogShown(boolean is2dDialogShown) {
        this.is2dDialogShown = is2dDialogShown;
    }

    public boolean isIs3dDialogShown() {
        return is3dDialogShown;
    }

    public void setIs3dDialogShown(boolean is3dDialogShown) {
        this.is3dDialogShown = is3dDialogShown;
    }

    public TempMeasurement getTempMeasurement() {
        return tempMeasurement;
    }

    public void setTempMeasurement(TempMeasurement tempMeasurement) {
        this.tempMeasurement = tempMeasurement;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public AppImageModel getBackgroundImage() {
        return backgroundImage;
    }

    public void setBackgroundImage(AppImageModel backgroundImage) {
        this.backgroundImage = backgroundImage;
    }

    public List<ParseObject> getImagesList() {
        return imagesList;
    }

    public void setImagesList(List<ParseObject> imagesList) {
        this.imagesList = imagesList;
    }

    /**
     * Returns the URL of the first entry whose componentName equals the argument and which has an
     * image file. The has check skips entries that have no componentName. With no match, including
     * an empty list, it returns "default.png". A null images list throws.
     */
    public String getImage(String componentName){
        List<ParseObject> images = getImagesList();
        for (int i = 0; i < images.size(); i++) {
            if (images.get(i).has("componentName") && images.get(i).getString("componentName").equals(componentName) && images.get(i).getParseFile("image") != null){
                return images.get(i).getParseFile("image").getUrl();
            }
        }
        return "default.png";
    }
}

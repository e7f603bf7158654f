/*
 * Pairs a clothing item with a measurement and a count, and the no-argument constructor leaves
 * both references null.
 */
package com.pelvedor.virtualdress.models

class CartModel {
    var count = 0
    var clothesModel: ClothesModel? = null
    var measurementModel: MeasurementModel? = null

    constructor()

    /**
     * The count stays 0 here and has to be set separately.
     */
    constructor(clothesModel: ClothesModel, measurementModel: MeasurementModel) {
        this.clothesModel = clothesModel
        this.measurementModel = measurementModel
    }
}

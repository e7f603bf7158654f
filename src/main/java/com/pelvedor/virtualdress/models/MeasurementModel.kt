/*
 * Holds four body measurements as doubles plus a cloth-size string. The no-argument constructor
 * leaves the measurements at 0.0 and the size empty.
 */
package com.pelvedor.virtualdress.models

class MeasurementModel {

    var waist = 0.0
    var arm = 0.0
    var chest = 0.0
    var neck = 0.0
    var clothSize = ""

    constructor()

    constructor(waist: Double, arm: Double, chest: Double, neck: Double, clothSize: String) {
        this.waist = waist
        this.arm = arm
        this.chest = chest
        this.neck = neck
        this.clothSize = clothSize
    }
}

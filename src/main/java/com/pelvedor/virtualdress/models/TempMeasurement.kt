/*
 * Holds a weight as a double and integer feet and inch values.
 */
package com.pelvedor.virtualdress.models

class TempMeasurement {
    var weight = 0.0
    var feet = 0
    var inch = 0
}

/*
 * Gives activities that extend this class public fields holding the shared SessionController and
 * Utils instances.
 */
package com.pelvedor.virtualdress.base;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.utils.Utils;

public class BaseActivity extends AppCompatActivity {
    public SessionController sessionController = SessionController.getInstance();
    public Utils utils = Utils.getInstance();

}

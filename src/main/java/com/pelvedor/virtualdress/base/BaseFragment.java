/*
 * Gives fragments that extend this class protected fields holding the same shared
 * SessionController and Utils instances.
 */
package com.pelvedor.virtualdress.base;

import androidx.fragment.app.Fragment;

import com.pelvedor.virtualdress.controllers.SessionController;
import com.pelvedor.virtualdress.utils.Utils;

public class BaseFragment extends Fragment {


    protected SessionController sessionController = SessionController.getInstance();
    protected Utils utils = Utils.getInstance();

}

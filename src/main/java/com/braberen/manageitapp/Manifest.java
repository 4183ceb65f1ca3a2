/*
 * Holds the app's own C2D_MESSAGE permission name as a constant.
 */
package com.braberen.manageitapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.example.taskitapp.permission.C2D_MESSAGE";
     }
}

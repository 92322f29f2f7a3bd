/*
 * Sends the launch on to Main when Session.checkSession accepts the stored session, or to
 * Authentication otherwise, forwarding the launching intent's extras, then finishes so back does
 * not return here.
 */
package com.mitato.vamos.activity;

import android.content.Intent;
import android.os.Bundle;

import com.mitato.vamos.main.MainActivity;
import com.mitato.vamos.main.Session;
import com.mitato.vamos.model.input.AuthResult;

public class Splash extends MainActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AuthResult authResult = new AuthResult();
        authResult.id = 2;
        authResult.role = "customer";
        authResult.session = "2";

        Intent intent = new Intent(this, Session.checkSession(this) ? Main.class : Authentication.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}

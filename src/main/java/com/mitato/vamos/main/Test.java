/*
 * Fragment that only inflates the dialog_layout resource through its constructor and adds no
 * behaviour of its own once the view is created.
 */
package com.mitato.vamos.main;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mitato.vamos.R;

public class Test extends Fragment
{
    public Test()
    {
        super(R.layout.dialog_layout);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle b)
    {
        super.onViewCreated(v, b);
    }

}

/*
 * Click listener for a saved entry's menu button. It builds a PopupMenu anchored to
 * holder.menuButton with one "Remove" item, whose group, id and order are all 0. It then attaches
 * a handler that receives this listener, which gives the handler the adapter and the position
 * captured at bind time.
 */
package com.bridero.services;

import android.util.Log;
import android.view.View;
import android.widget.PopupMenu;

final class PaymentsActivity$CardAdapter$1
    implements android.view.View.OnClickListener
{

    PaymentsActivity$CardAdapter$1(PaymentsActivity.CardAdapter cardadapter, PaymentsActivity.CardAdapter.CardViewHolder cardviewholder, int i)
    {
        adapter = cardadapter;
        holder = cardviewholder;
        position = i;
    }

    @Override
    public final void onClick(View view)
    {
        try
        {
            PopupMenu popupmenu = new PopupMenu(adapter.outer, holder.menuButton);
            popupmenu.getMenu().add(0, 0, 0, "Remove");
            popupmenu.show();
            popupmenu.setOnMenuItemClickListener(new PaymentsActivity$CardAdapter$1$1(this));
        }
        catch(Exception exception)
        {
            Log.e("crash", "on history filter");
        }
    }

    final PaymentsActivity.CardAdapter adapter;
    final PaymentsActivity.CardAdapter.CardViewHolder holder;
    final int position;
}

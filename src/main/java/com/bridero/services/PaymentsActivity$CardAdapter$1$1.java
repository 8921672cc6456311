/*
 * Handles the popup on a saved entry; item id 0, the single "Remove" item, deletes the entry at
 * the captured position. Net-banking and UPI entries are removed from the list, the adapter is
 * refreshed and the list is saved through saveCardList. Any other entry is deleted on the server
 * through DeleteCardTask using its card_token.
 */
package com.bridero.services;

import android.view.MenuItem;

final class PaymentsActivity$CardAdapter$1$1
    implements android.widget.PopupMenu.OnMenuItemClickListener
{

    PaymentsActivity$CardAdapter$1$1(PaymentsActivity$CardAdapter$1 onclicklistener)
    {
        listener = onclicklistener;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuitem)
    {
        if(menuitem.getItemId() == 0)
        {
            String s = listener.adapter.cards.get(listener.position).get("card_mode");
            switch(s)
            {
            case "NB":
                listener.adapter.cards.remove(listener.position);
                listener.adapter.notifyDataSetChanged();
                PaymentsActivity.saveCardList(listener.adapter.outer, listener.adapter.cards);
                break;
            case "UPI":
                listener.adapter.cards.remove(listener.position);
                listener.adapter.notifyDataSetChanged();
                PaymentsActivity.saveCardList(listener.adapter.outer, listener.adapter.cards);
                break;
            default:
                // Saved cards are removed on the server
                listener.adapter.outer.cardToken = listener.adapter.cards.get(listener.position).get("card_token");
                listener.adapter.outer.new DeleteCardTask().execute(new String[] {
                    "delete_user_card"
                });
                break;
            }
        }
        // This returns true on every path, so each item click counts as handled.
        return true;
    }

    final PaymentsActivity$CardAdapter$1 listener;
}

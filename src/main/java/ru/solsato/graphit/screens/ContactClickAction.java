package ru.solsato.graphit.screens;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import ru.solsato.graphit.Contact;

/**
 * Click handler for a contact item: passes the contact's id and display name to the callback.
 */
final class ContactClickAction implements Function0<Unit> {
    final Function2<? super String, ? super String, Unit> onContactClick;
    final Contact contact;

    ContactClickAction(Function2<? super String, ? super String, Unit> onContactClick, Contact contact) {
        this.onContactClick = onContactClick;
        this.contact = contact;
    }

    @Override
    public Unit invoke() {
        // Id is passed first, display name second; both are read at click time from the stored
        // contact.
        onContactClick.invoke(contact.getContactId(), contact.getDisplayName());
        return Unit.INSTANCE;
    }
}

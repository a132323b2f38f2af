/*
 * Draws one row of a lazy contacts list. It looks up the contact by index in the shared items
 * list, builds or reuses a cached click action bound to that contact, and passes both to
 * ContactItem. The boxed Function4 entry point unboxes its arguments and delegates to the int
 * overload.
 */
package ru.solsato.graphit.screens;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

import ru.solsato.graphit.Contact;

/**
 * Item content of the contacts list: shows one contact and forwards clicks to the click callback.
 */
public final class ContactsItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Read by index on each call, so every element must be a Contact or the cast below throws.
     */
    final List<?> items;
    final Function2<? super String, ? super String, Unit> onContactClick;

    public ContactsItemContent(List<?> items, Function2<? super String, ? super String, Unit> onContactClick) {
        this.items = items;
        this.onContactClick = onContactClick;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma");
        int dirty = changed;
        // When the caller left the scope bits unset, the scope is compared with the last
        // composition and 0x4 (changed) or 0x2 (same) is recorded.
        if ((changed & 0x6) == 0) {
            dirty |= composer.changed(scope) ? 0x4 : 0x2;
        }
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 0x20 : 0x10;
        }
        // The whole row is skipped only when the recorded bits mark scope and index as unchanged
        // and the composer allows skipping, so the previous output is kept.
        if ((dirty & 0x93) == 0x92 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)");
        }
        // An index outside the bounds of items throws here.
        Contact contact = (Contact) items.get(index);
        composer.startReplaceGroup(1226027645);
        ComposerKt.sourceInformation(composer, "CN(contact)*137@5329L58,135@5231L182:ContactsScreen.kt#jyt5ja");
        ComposerKt.sourceInformationMarkerStart(composer, -791731702, "CC(remember):ContactsScreen.kt#9igjgp");
        // The non-short-circuit or runs both checks so each input is recorded. The cached action
        // is rebuilt when the callback or the contact differs, or on first composition when
        // nothing is remembered yet.
        boolean invalid = composer.changed(onContactClick) | composer.changed(contact);
        Object remembered = composer.rememberedValue();
        if (invalid || remembered == Composer.Companion.getEmpty()) {
            remembered = new ContactClickAction(onContactClick, contact);
            composer.updateRememberedValue(remembered);
        }
        Function0<Unit> onClick = (Function0<Unit>) remembered;
        ComposerKt.sourceInformationMarkerEnd(composer);
        ContactsScreenKt.ContactItem(contact, onClick, composer, 0);
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}

package app.epsilon;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.retrooper.packetevents.protocol.component.ComponentTypes;
import com.github.retrooper.packetevents.protocol.component.builtin.item.WrittenBookContent;
import com.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import com.github.retrooper.packetevents.util.Filterable;
import java.util.List;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import org.junit.jupiter.api.Test;

class BookPageStateTest {
    @Test
    void firstPageIsAllowedAndAPageNoLinkLeadsToIsRefused() {
        Actor book = ClickHandlerTest.stack(ItemTypes.BOOK, 1);
        Component page = Component.text("next").clickEvent(ClickEvent.changePage(3));
        book.setComponent(ComponentTypes.WRITTEN_BOOK_CONTENT, new WrittenBookContent(List.of(new Filterable<>(page, null))));
        BookPageState state = new BookPageState();
        state.loadBook(book, new StepCounter());

        assertTrue(state.canTurnTo(1, -1, null));
        assertFalse(state.canTurnTo(9, -1, null));
    }
}

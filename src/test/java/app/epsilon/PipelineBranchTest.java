package app.epsilon;

import static app.epsilon.TestSupport.SAME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PipelineBranchTest {
    @Test
    void branchKeepsTheBindingsThatMetTheTestAndFlagsARejectedElementWithItsCandidates() {
        BranchResult result = Pipeline.from(SAME, List.of("a", "b"))
                .branch((Function<String, List>) s -> s.equals("a")
                        ? List.of(new Binding("a1", true), new Binding("a2", false), new BranchStep("a3", true))
                        : List.of(new BranchStep("b1", false)))
                .collect();
        assertEquals(List.of("a1", "a3", "b1"), result.players().items);
        assertTrue(result.isFlagged());
    }

    @Test
    void selectKeepsTheElementsThatMetItAndExpandsAllFlaggedOnlyWhenNoneDid() {
        BranchResult met = Pipeline.from(SAME, List.of(1, 2)).select(x -> (int) x > 1)
                .map(x -> List.of(x, x)).collect();
        assertEquals(List.of(2), met.players().items);
        assertFalse(met.isFlagged() || met.hasBranches());
        BranchResult none = Pipeline.from(SAME, List.of(1, 2)).select(x -> (int) x > 2)
                .map(x -> List.of(x, x)).collect();
        assertEquals(List.of(1, 1, 2, 2), none.players().items);
        assertTrue(none.isFlagged() && none.hasBranches());
    }

    @Test
    void mapFirstIntIsEmptyWithoutElements() {
        assertEquals(7, Pipeline.empty(SAME).mapFirstInt(x -> 1).orElse(7));
        assertEquals(3, Pipeline.from(SAME, List.of("abc", "d")).mapFirstInt(x -> ((String) x).length()).getAsInt());
    }
}

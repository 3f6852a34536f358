package app.epsilon;

import java.util.List;

/**
 * The listed players, and for each team in the team map's order the players that belong to it.
 */
public record TabListSummary(List<TabEntry> online, List<List<TabEntry>> teamMembers) {
}

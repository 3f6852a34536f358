// Stand-in for the PacketEvents library: creates, updates or removes a scoreboard team, or adds
// or removes its members. Layout: the name, the mode, an optional team info, then the members.
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public final class WrapperPlayServerTeams extends PacketWrapper<WrapperPlayServerTeams> {
    private String teamName;
    private TeamMode teamMode;
    private ScoreBoardTeamInfo teamInfo;
    private List<String> players;

    /** teamInfo may be null: a mode that carries no team info. */
    public WrapperPlayServerTeams(String teamName, TeamMode teamMode, ScoreBoardTeamInfo teamInfo,
                                  Collection<String> players) {
        super(PacketType.Play.Server.TEAMS);
        this.teamName = teamName;
        this.teamMode = teamMode;
        this.teamInfo = teamInfo;
        this.players = new ArrayList<>(players);
    }

    @Override
    public void read() {
        teamName = readString();
        teamMode = readEnum(TeamMode.values());
        teamInfo = readOptional(w -> new ScoreBoardTeamInfo(w.readEnum(OptionData.values()),
                w.readEnum(CollisionRule.values()))).orElse(null);
        players = readList(PacketWrapper::readString);
    }

    @Override
    public void write() {
        writeString(teamName);
        writeEnum(teamMode);
        writeOptional(getTeamInfo(), (w, info) -> {
            w.writeEnum(info.getOptionData());
            w.writeEnum(info.getCollisionRule());
        });
        writeList(players, PacketWrapper::writeString);
    }

    public String getTeamName() {
        return teamName;
    }

    public TeamMode getTeamMode() {
        return teamMode;
    }

    public Optional<ScoreBoardTeamInfo> getTeamInfo() {
        return Optional.ofNullable(teamInfo);
    }

    public Collection<String> getPlayers() {
        return players;
    }

    public enum TeamMode {
        CREATE, REMOVE, UPDATE, ADD_ENTITIES, REMOVE_ENTITIES
    }

    /** The team's option bits: bit 0 friendly fire, bit 1 seeing invisible team mates. */
    public enum OptionData {
        NONE, FRIENDLY_FIRE, FRIENDLY_CAN_SEE_INVISIBLE, ALL;

        public byte getByteValue() {
            return (byte) ordinal();
        }
    }

    public enum CollisionRule {
        ALWAYS, NEVER, PUSH_OTHER_TEAMS, PUSH_OWN_TEAM
    }

    /** The team settings that a CREATE or UPDATE carries. */
    public static final class ScoreBoardTeamInfo {
        private final OptionData optionData;
        private final CollisionRule collisionRule;

        public ScoreBoardTeamInfo(OptionData optionData, CollisionRule collisionRule) {
            this.optionData = optionData;
            this.collisionRule = collisionRule;
        }

        public OptionData getOptionData() {
            return optionData;
        }

        public CollisionRule getCollisionRule() {
            return collisionRule;
        }
    }
}

package app.epsilon;

/**
 * Sealed, so PlayerData.handleEvent can switch over every action without a default branch.
 */
public sealed interface PlayerAction
        permits Countdown, HandSequence, Idle2, NamedTarget, Reset, Scale, Spacing, TickCount, FlightToggle, Wrapper5 {
}

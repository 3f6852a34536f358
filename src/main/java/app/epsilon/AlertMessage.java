package app.epsilon;

record AlertMessage(PlayerContext context, String name, Tag tag, boolean flag) {}

package com.belrito.android.common.module;

/**
 * An event that came while no screen could show it (a subscription request, a room invitation), kept by
 * BackgroundEventManager until it is shown. Two events are the same request when their type, inviter and
 * room are the same.
 */
public class BackgroundEvent {

    private int type;
    private String inviter;
    private String name;
    private String room;
    private String password;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getInviter() {
        return inviter;
    }

    public void setInviter(String inviter) {
        this.inviter = inviter;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BackgroundEvent)) {
            return false;
        }
        BackgroundEvent event = (BackgroundEvent) other;
        // name and password take no part, so a repeated invitation with a new password equals the
        // earlier one.
        return type == event.type && same(inviter, event.inviter) && same(room, event.room);
    }

    @Override
    public int hashCode() {
        // Uses only type and inviter. Both are part of equals, so equal events always hash equal;
        // room is left out, which only adds collisions.
        return type * 31 + (inviter == null ? 0 : inviter.hashCode());
    }

    private static boolean same(String a, String b) {
        // Two null values count as the same.
        return a == null ? b == null : a.equals(b);
    }
}

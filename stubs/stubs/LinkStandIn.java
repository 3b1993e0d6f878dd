/*
 * Link faults on command, for the reconnect and timeout jobs (J33): the game stand-in asks this
 * before it dispatches a request. A test can cut every open connection, make the stand-in refuse
 * the next reconnects (op 9 -> reply 10 with a non-zero first byte), leave the next request of one
 * op unanswered, or push reply 96 (kicked) to the players on line.
 */
package stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class LinkStandIn
{
    private final GameStandIn game;
    private final List<GameStandIn.Session> seen = new ArrayList<GameStandIn.Session>();
    private boolean hold;
    private GameStandIn.Session heldSession;
    private Wire.In held;
    private int refusals;
    private int dropOp = Integer.MIN_VALUE;
    /** Requests left unanswered, and reconnects answered (op 9), counted for tests. */
    public volatile int dropped, reconnects;

    LinkStandIn(GameStandIn game)
    {
        this.game = game;
    }

    /** While on, a reconnect request (op 9) waits unanswered until release(). */
    public synchronized void holdReconnects(boolean on)
    {
        hold = on;
    }

    /** True while a reconnect request is held. */
    public synchronized boolean holding()
    {
        return held != null;
    }

    /** Answers the held reconnect request as the stand-in would have; false if none is held. */
    public boolean release() throws IOException
    {
        GameStandIn.Session s;
        Wire.In p;
        synchronized (this)
        {
            if (held == null)
            {
                return false;
            }
            hold = false;
            s = heldSession;
            p = held;
            held = null;
        }
        synchronized (game)
        {
            game.dispatch(s, p);
        }
        return true;
    }

    /** The next n reconnect requests (op 9) get reply 10 with byte 1. */
    public synchronized void refuseReconnects(int n)
    {
        refusals = n;
    }

    /** The next request of op gets no answer at all. */
    public synchronized void dropNext(int op)
    {
        dropOp = op;
    }

    /** Closes every connection the stand-in has served so far (the client sees the link drop). */
    public synchronized void cut()
    {
        for (GameStandIn.Session s : seen)
        {
            s.close();
        }
        seen.clear();
    }

    /** Sends reply 96 (no fields) to every connection with a role in play; returns how many. */
    public synchronized int kick() throws IOException
    {
        int n = 0;
        for (GameStandIn.Session s : seen)
        {
            if (s.role != null && !s.socket.isClosed())
            {
                s.send(-1, new Wire.Out(96));
                n++;
            }
        }
        return n;
    }

    /** True when the request is handled here (dropped or refused) and must not be dispatched. */
    synchronized boolean intercept(GameStandIn.Session s, Wire.In p) throws IOException
    {
        if (!seen.contains(s))
        {
            seen.add(s);
        }
        if (p.command == dropOp)
        {
            dropOp = Integer.MIN_VALUE;
            dropped++;
            return true;
        }
        if (p.command == 9)
        {
            if (refusals > 0)
            {
                reconnects++;
                refusals--;
                s.send(p.requestId, new Wire.Out(10).b(1));
                return true;
            }
            if (hold)
            {
                heldSession = s;
                held = p;
                return true;
            }
            reconnects++;
        }
        return false;
    }
}

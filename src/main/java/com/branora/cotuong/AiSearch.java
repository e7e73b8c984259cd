package com.branora.cotuong;

import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;

import com.branora.jnivda.XiangqiAI;

/**
 * Wraps the native XiangqiAI engine. A search runs on a daemon thread, and its result is announced
 * to the handler as message 3.
 */
public final class AiSearch implements Runnable {
    private GameView view;
    private String fen;
    private Handler handler;
    private boolean stopped;    
    private long thinkTime;
    private XiangqiAI engine;
    private CountDownTimer countdown;    
    private boolean ready = true;
    private int depth;    
    private Thread thread;
    
    public AiSearch(GameView view, Handler handler, String fen) {
        this.fen = fen;
        this.view = view;
        this.handler = handler;     
        reset(true);
    }
    
    /**
     * forceReinit disposes the native engine and creates a new one. Otherwise the existing engine
     * is reused and only the position is reloaded.
     */
    private void reset(boolean forceReinit) {
        if (forceReinit && engine != null) { 
            engine.dispose();
            engine = null;
        }
        
        if (engine == null) engine = new XiangqiAI();
            
        // setup engine's initial board position
        engine.loadFen(fen, fen.length());
        
        // After loading, the engine is switched so that player 0 is to move.
        if (engine.getPlayer() != 0) engine.changeSide();
        ready = true;    
    }
    
    public void restart(GameView view, Handler handler, String fen) {
        this.fen = fen;
        this.view = view;
        // When not ready, a search may still hold the engine, so it is told to stop and the
        // engine is replaced rather than reused; dispose() waits for the search to return.
        if (!ready) {
            engine.setStopSearch(true);
            reset(true);  // clean up and create anew
        } else
            reset(false); // reuse old but re-init   
        this.handler = handler;        
        ready = true;
    }
    
    /**
     * noAutoStart = true keeps run() from sending message 3 when the search returns. The search
     * stops through the engine flag, not by killing the thread.
     */
    public void stop(boolean noAutoStart) {
        if (engine != null) {
            if (countdown != null) countdown.cancel();
            stopped = noAutoStart;
            engine.setStopSearch(true);
            if (MainActivity.thinkTimer != null) MainActivity.thinkTimer.setVisibility(View.GONE);
        }
    }
    
    public boolean isReady() {
        return ready;
    }
    
    public void startThinking() {
        stopped = false;
        ready = false;
        engine.setStopSearch(false);
        
        // Difficulty 1 or 2 becomes the search depth. Above 2 the depth is 0 and only the time
        // limit varies.
        thinkTime = MainActivity.computeTimeLimit(AppState.difficulty);
        depth = AppState.difficulty;
        if (AppState.difficulty > 2) depth = 0;
        
        // Game mode 3 always uses 1500 ms and depth 0, whatever the difficulty.
        if (AppState.gameMode == 3) { 
            thinkTime = 1500;
            depth = 0;
        }
        
        // only show timer if thinking time is at least 4 seconds
        if (thinkTime >= 4000 && MainActivity.thinkTimer != null) {
            MainActivity.thinkTimer.setText("");
            MainActivity.thinkTimer.setVisibility(View.VISIBLE);
        }
        
        // in case, countdown still has a value
        if (countdown != null)
            countdown.cancel();
        // When thinkTime runs out, the timer calls stop(false), which ends the search but still
        // allows the result message.
        countdown = new ThinkTimer(this, thinkTime, 500);
        countdown.start();
        
        thread = new Thread(this);
        thread.setDaemon(true);
        thread.start();
    }
    
    public boolean isLegalMove(int move) {
        return engine.isValidMove(move);        
    }
    
    public boolean makeMove(int move) {
        return engine.makeMove(move);
    }
    
    public int getRepeatStatus(int depth) {
        return engine.getRepeatStatus(depth);
    }
    
    /**
     * Suppresses the result message, then interrupts the worker so that its 100 ms sleep ends in
     * the catch.
     */
    public void cancel() {
        stop(true);
        if (thread != null) {
            Thread moribund = thread;
            thread = null;    
            moribund.interrupt();
        }
    }
    
    public void resetToFen() {
        ready = true;
        engine.loadFen(fen, fen.length());
        if (engine.getPlayer() != 0) engine.changeSide();
    }
    
    /**
     * Short-circuit: makeMove runs only when isValidMove accepts the move.
     */
    public boolean tryMove(int move) {
        return engine.isValidMove(move) && engine.makeMove(move);         
    }
    
    public boolean isFinished() {
        return engine.isMate();        
    }
    
    public boolean isInCheck() {
        return engine.isChecked();        
    }
    
    /**
     * Returns 20 when player 0 is to move and the human is not first, or when another player is to
     * move and the human is first. Otherwise returns 10. So 10 is the turn of the side at the
     * bottom of the board, the human's against the computer, and 20 that of the other.
     */
    public int getTurn() {
        int rv = 10;
        if (AppState.humanFirst) { 
            if (engine.getPlayer() != 0) rv = 20;
        }
        else {
            if (engine.getPlayer() == 0) rv = 20;
        }
        return rv;
    }
    
    /**
     * The + 1 makes the count one-based.
     */
    public int getMoveCount() {
        return engine.getMoveCount() + 1;
    }
    
    public void undoMove() {
        MainActivity.gameEnded = false;
        engine.undo();
    }
    
    public String getFen() {
        return engine.toFen();
    }
    
    public void release() {        
        if (engine != null) {
            engine.dispose();
            engine = null;
        }
    }
    
    public void run() {
        try {
            ready = false;
            // The limit is passed in seconds: 4000 ms becomes 4.0.
            int bestMove = engine.findSolution((float) thinkTime / 1000f, depth);
            
            // ready is set before the side change, so restart() can reuse the engine from here on.
            ready = true;
            if (countdown != null) countdown.cancel();
            Thread.sleep(100);
            view.setBestMove(bestMove);
            // The message is delayed 200 ms, after the 100 ms pause above.
            if (!stopped) handler.sendEmptyMessageDelayed(3, 200);                
        }
        catch (Exception e) {
            // Any failure still marks the engine ready and stops the countdown, so the timer never
            // fires on a dead search.
            ready = true;
            if (countdown != null) countdown.cancel();
            e.printStackTrace();
        }        
    }
}

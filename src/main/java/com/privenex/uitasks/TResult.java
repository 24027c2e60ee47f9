package com.privenex.uitasks;

public  class TResult{

    public static int STATUS_SUCCESS = 0;
    public static int STATUS_ERROR = 1;
    public static int STATUS_SKIP_STAGE = 2;
    public static int  STATUS_SKIP_TASK = 3;
    public static int  STATUS_PREV_STAGE = 4;
    public static int  STATUS_KEEP_STAGE = 5;
    public static int  STATUS_SKIP_ACTIONS = 6;
    public static int  STATUS_REPEAT_STAGE = 7;

    private int mStatus;


    public TResult(int status){
        mStatus = status;
    }

    public TResult(boolean success){
        mStatus = success ? STATUS_SUCCESS:STATUS_ERROR;
    }

    public static TResult skipActions(){
        return new TResult(STATUS_SKIP_ACTIONS);
    }

    public static TResult prevStage(){
        return new TResult(STATUS_PREV_STAGE);
    }


    public static TResult skipStage(){
        return new TResult(STATUS_SKIP_STAGE);
    }

    public static TResult skipTask(){
        return new TResult(STATUS_SKIP_TASK);
    }


    public static TResult success(){
        return new TResult(true);
    }


    public static TResult error(){
        return new TResult(false);
    }

    public static TResult keepStage(){
        return new TResult(STATUS_KEEP_STAGE);
    }

    public static TResult repeatStage(){
        return new TResult(STATUS_REPEAT_STAGE);
    }

    public int getStatus(){
        return mStatus;
    }


    public boolean getRepeatStage(){
        return mStatus == STATUS_REPEAT_STAGE;
    }

    public boolean getSkipActions(){
        return mStatus == STATUS_SKIP_ACTIONS;
    }

    public boolean getSuccess(){
        return mStatus == STATUS_SUCCESS
                || mStatus == STATUS_SKIP_TASK
                || mStatus == STATUS_SKIP_STAGE
                || mStatus == STATUS_SKIP_ACTIONS
                ;
    }

    public boolean getSkip(){
        return mStatus == STATUS_SKIP_TASK
                || mStatus == STATUS_SKIP_STAGE
                || mStatus == STATUS_SKIP_ACTIONS
                ;
    }

    public boolean getSkipStage(){
        return mStatus == STATUS_SKIP_STAGE;
    }

    public boolean getSkipTask(){
        return mStatus == STATUS_SKIP_TASK;
    }

    public boolean getPrevStage(){
        return mStatus == STATUS_PREV_STAGE;
    }

    public boolean getKeepStage(){
        return mStatus == STATUS_KEEP_STAGE;
    }



}

package oppo.multimedia.soundrecorder;

interface IRecorderService {
    int getMaxAmplitude();
    int getState();
    void setState(int state);
    long getTime();
    void pause();
    void resume();
    boolean start();
    String stop();
    String stopNoSound();
    void setAppendId(long id);
    void setMaxSizeLimit(boolean isNeedResult, long size);
    boolean IsDiskFull();
    String getRecordName();
}

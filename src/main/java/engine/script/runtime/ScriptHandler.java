package engine.script.runtime;

/**
 * 剧本回调：ScriptEngine 逐行执行剧本时调用（CommandRunner 实现）。
 */
public interface ScriptHandler {
    /** 执行命令 id；true = 完成，前进到下一行；false = 下一帧再执行同一行 */
    boolean runCommand(int id);

    /** 查询游戏状态，供条件跳转 if,<查询>,<值>,<标签> 使用 */
    int queryState(int id);

    /** 事件回调：剧本结束时引擎调用 onEvent(0) */
    void onEvent(int id);
}

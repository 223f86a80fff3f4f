/*
 * Keeps parsed targets by name and tracks one current target whose scene decides what is shown.
 * setTargetConfig parses a new target's JSON and makes it current, and switchScene changes the
 * current target's scene ID. Both raise a dirty flag that a caller reads with getSceneDirty and
 * resets with setSceneDirty. While no target is current, the getters return null, an empty string
 * or false.
 */
package com.alibaba.ailabs.ar.target;

import com.alibaba.ailabs.ar.scene.ShowObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 支持多目标物场景数据加载和管理
 * 同时只会用到1个Target
 *
 */
public class TargetManager {
    private static final String TAG = TargetManager.class.getSimpleName();

    private Map<String, TargetObject> targets;
    private TargetObject currentTarget;
    private boolean sceneDirty;

    public TargetManager() {
        targets = new HashMap<>();
        currentTarget = null;
        sceneDirty = false;
    }

    public void clear() {
        targets.clear();
        currentTarget = null;
        sceneDirty = false;
    }

    // 目前切换场景时，不会替换目标物json，仅修改目标物场景id标识
    public void setTargetConfig(TargetObject targetObject) {
        // 同名目标物已存在时不做处理，否则解析场景并设为当前目标物
        if (!targets.containsKey(targetObject.targetName)) {
            // parseScene can overwrite targetName from the JSON, so the map key is the parsed
            // name, which may differ from the name checked above.
            targetObject.parseScene();
            targets.put(targetObject.targetName, targetObject);
            currentTarget = targetObject;
            sceneDirty = true;
        }
    }

    public void switchScene(String sceneID) {
        // Needs a current target: before the first setTargetConfig, currentTarget is null and this
        // call throws a NullPointerException.
        currentTarget.updateCurrentSceneID(sceneID);
        sceneDirty = true;
    }

    public void setSceneDirty(boolean dirty) {
        sceneDirty = dirty;
    }

    public boolean getSceneDirty() {
        return sceneDirty;
    }

    public Map<String, ShowObject> getCurrentShowObjects() {
        return currentTarget != null ? currentTarget.getCurrentShowObjects() : null;
    }

    public String getCurrentSceneID() {
        return currentTarget != null ? currentTarget.getCurrentSceneID() : "";
    }

    public boolean isCurrentTargetAlwaysShow() {return currentTarget != null ? currentTarget.alwaysShow : false ;}

}

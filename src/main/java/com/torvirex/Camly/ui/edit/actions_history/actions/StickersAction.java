package com.torvirex.Camly.ui.edit.actions_history.actions;

/**
 * Base type of a stickers step, the type of ActionJson's stickersAction field. No screen creates
 * stickers, so no concrete step exists.
 */
public abstract class StickersAction extends BaseAction {
}

package com.soldetra.soldetra.wirelessdisk.comm;

/**
 * 所有Info类的基类，目前没有提供任何功能，只是作为交互信息中Info对象的父类使用
 */
public abstract class BaseInfo {
}

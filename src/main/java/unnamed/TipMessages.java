/*
 * Builds fixed Chinese purchase prompts once, when the class is initialized. Each prompt joins its
 * text with the label returned by PayManager.getLocaleLabel(200), so every prompt shows the same
 * price label.
 */
package unnamed;

public final class TipMessages {
  /**
   * These static finals are computed during class initialization, so PayManager must already be
   * usable at that point. A later change to the label does not reach these strings.
   */
  public static final String messageA = new StringBuffer()
      .append("一切都还有救。仅需")
      .append(PayManager.getLocaleLabel(200))
      .append("，可使全体队员立即复活, 并#FEF668连升2级#，同时令敌人血量减半！")
      .toString();

  /**
   * The int 50 is appended in decimal form. The reward text sits between #FEF668 and the next #.
   */
  public static final String messageB = new StringBuffer()
      .append("丹田石稀少啊。仅需")
      .append(PayManager.getLocaleLabel(200))
      .append("，可立即获得#FEF668")
      .append(50)
      .append("个丹田石#！")
      .toString();

  public static final String messageC = new StringBuffer()
      .append("穷得叮当响？仅需")
      .append(PayManager.getLocaleLabel(200))
      .append("，可立即获得#FEF668")
      .append(10000)
      .append("钱游戏币#！")
      .toString();

  public static final String messageD = new StringBuffer()
      .append("升级慢啊~。仅需")
      .append(PayManager.getLocaleLabel(200))
      .append("，可使今后游戏中#FEF668所有获得的经验翻倍#！")
      .toString();

  public static final String messageE = new StringBuffer()
      .append("有的宝箱打不开。仅需")
      .append(PayManager.getLocaleLabel(200))
      .append("，就可以#FEF668撬开一切宝箱#！")
      .toString();

  /**
   * Opens with the same text as messageD, so only the reward part tells the two prompts apart.
   */
  public static final String messageF = new StringBuffer()
      .append("升级慢啊~。仅需")
      .append(PayManager.getLocaleLabel(200))
      .append("，可使#FEF668全体队员同时立即连升5级#，并补满生命和内力！")
      .toString();

  public static final String messageG = new StringBuffer()
      .append("仅需")
      .append(PayManager.getLocaleLabel(200))
      .append("，激活#FEF668女儿身版的石井透#！")
      .toString();
}

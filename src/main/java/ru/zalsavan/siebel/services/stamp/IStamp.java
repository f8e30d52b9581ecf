package ru.zalsavan.siebel.services.stamp;

/**
 * Представляет штамп
 *
 * Используйте {@link Stamp} и {@link TextStamp}
 */
public interface IStamp
{
	/**
	 * Получает процент масштабирования для изображения
	 *
	 * @return значение процента масштабирования
	 */
	int getScalePercent();

	/**
	 * Получает необходимость наличия штампа на всех страницах документа
	 *
	 * @return необходимость наличия штампа на всех страницах документа
	 */
	boolean isAllPages();

	/**
	 * Получает выравнивание штампа по горизонтали
	 *
	 * @return выравнивание по горизонтали
	 */
	Align getHorizontalAlign();

	/**
	 * Получает выравнивание штампа по вертикали
	 *
	 * @return выравнивание по вертикали
	 */
	Align getVerticalAlign();

	/**
	 * Получает набор байтов контента штампа
	 *
	 * @return набор байтов
	 */
	byte[] getBytes();
}

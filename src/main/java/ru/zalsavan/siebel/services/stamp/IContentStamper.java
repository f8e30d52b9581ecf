package ru.zalsavan.siebel.services.stamp;

import java.io.File;
import java.io.IOException;

public interface IContentStamper
{
	/**
	 * Ставит штамп на объект
	 *
	 * <b>Замечание</b>: Требует файлы, что означает, что требуется первоначальная запись в ФС
	 *
	 * @param id объект
	 * @param files параметр для хранения имён файлов
	 * @param stamp штамп
	 * @return результат выполнения метода, true - штамп успешно поставлен
	 * @throws IOException некорректная запись информации
	 */
	boolean stampDocument(String id, File[] files, IStamp stamp) throws IOException;

	/**
	 * Удаляет созданный штамп
	 *
	 * @param id объект
	 * @param files параметр для хранения имён файлов
	 * @return результат выполнения метода, true - штамп успешно удален
	 * @throws IOException некорректная запись информации
	 */
	boolean removeStamps(String id, File[] files) throws IOException;
}

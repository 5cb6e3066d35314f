public class Language {
	/**
	 * Each label is a public static String that is not final, so any code can assign a new value
	 * at runtime, for example to switch the interface language, and later reads see the last value
	 * assigned.
	 */
	public static String OK = "OK";
	public static String NEW = "Новый";
	public static String EDIT = "Правка";
	public static String DELETE = "Удалить";
	public static String ABOUT = "О программе..";
	public static String EXIT = "Выход";
	public static String SAVE = "Сохр.";
	public static String CANCEL = "Отмена";
	public static String NAME = "Имя";
	/**
	 * URL holds the same Latin text as its name, while most neighbouring labels hold Russian text.
	 */
	public static String URL = "URL"; // address
	public static String LOGIN = "Логин"; // userName
	public static String PASSWORD = "Пароль"; // pass
	public static String WAIT = "Подождите";
	public static String ERROR = "Ошибка";
	public static String BACK = "Назад";
	public static String DISCONNECT = "Разъединение";
	public static String SAVE_AS = "Сохранить как..";
	public static String FILE = "Файл";
	public static String SIZE = "Размер";
	public static String STOP = "Стоп";
	public static String SEND = "Послать";
	public static String BROWSE = "Просмотр";
	/**
	 * DOWNLOADING and UPLOADING differ only in direction: from the FTP server and onto it. UPLOAD
	 * holds the verb form of the upload label.
	 */
	public static String DOWNLOADING = "Загрузка с фтп";
	public static String UPLOADING = "Загрузка на фтп";
	public static String UPLOAD = "Загрузить на фтп";
	public static String REFRESH = "Обновить";
	public static String CONNECTING = "Соединение"; //connection
	public static String COMPLETE = "Выполнено";
	public static String YES = "Да";
	public static String NO = "Нет";
	public static String NEW_FOLDER = "Новая папка";
	public static String MOVE = "Переместить";
	public static String COPY = "Копировать";
	public static String PASTE = "Вставить";
	public static String RENAME_FOLDER = "Переименовать папку";
	public static String SAVE_HERE = "Сохранить здесь";
	public static String SAVE_TO = "Сохранить в..";
	public static String RENAME = "Переименовать";
	public static String SELECT_DRIVE = "Выбрать диск";
	public static String DRIVE = "Диск";
	public static String INFO = "Info";
	/**
	 * The text has no placeholder for an amount, so any free-space figure has to be joined to it
	 * by the caller.
	 */
	public static String DISK_FREE_SPACE = "Свободно на диске"; //disk free space
	public static String FILE_NOT_SELECTED = "Файл не выбран"; //file not selected
}

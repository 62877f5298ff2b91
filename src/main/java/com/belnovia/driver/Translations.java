/*
 * Maps fixed interface strings to their translations in five other languages, using the Polish
 * text itself as the lookup key. A static initializer fills one shared map once, when the class is
 * initialized, by calling add for every row; after that, get only reads the map. Callers pass a
 * language code and the exact Polish string, and get returns the matching column. When nothing
 * matches, get returns the input unchanged. Everything is compiled into this class, so a string
 * that should be translated must appear below character for character.
 */
package com.belnovia.driver;

import java.util.HashMap;
import java.util.Map;

/**
 * Final, with a private constructor and only static members, so it serves as a lookup utility and
 * is never instantiated. It is package-private, so only code in the same package can call get.
 */
final class Translations {
    /**
     * Each key is a Polish string and each value is a six-element array in the order Polish,
     * Ukrainian, English, French, Italian, Russian, which is the order the switch in get indexes
     * into. Only add writes to the map, and only during the static initializer. A HashMap keeps no
     * insertion order, so the order of the rows below matters only where a key repeats.
     */
    private static final Map<String, String[]> TEXTS = new HashMap<>();

    static {
        // Each call passes the Polish key first, then the Ukrainian, English, French, Italian and
        // Russian texts. A value placed in the wrong argument slot would be returned for the wrong
        // language, and nothing reports it, since add checks nothing. For example, get("en",
        // "Przebieg z tachografu") reads index 2 of this row and returns "Tachograph odometer".
        add("Przebieg z tachografu", "Пробіг з тахографа", "Tachograph odometer", "Kilométrage du tachygraphe", "Chilometraggio del tachigrafo", "Пробег из тахографа");
        add("Wybierz język", "Оберіть мову", "Choose language", "Choisir la langue", "Scegli la lingua", "Выберите язык");
        // The French and Italian values use a typographic apostrophe. That only affects what is
        // displayed, because values are never matched; only keys have to equal the caller's text
        // exactly.
        add("Język aplikacji", "Мова застосунку", "App language", "Langue de l’application", "Lingua dell’app", "Язык приложения");
        add("Lokalizacja pojazdu", "Геолокація автомобіля", "Vehicle location", "Localisation du véhicule", "Posizione del veicolo", "Местоположение автомобиля");
        // The Polish key includes the app's own name, so the name is part of the exact text a
        // caller must pass. The name stays untranslated in every column, so only the surrounding
        // words change with the language.
        add("FoxDriver przesyła lokalizację pojazdu", "FoxDriver передає геолокацію автомобіля", "FoxDriver is sharing the vehicle location", "FoxDriver transmet la position du véhicule", "FoxDriver condivide la posizione del veicolo", "FoxDriver передаёт местоположение автомобиля");
        // Short, generic button words are single keys shared by any caller that passes the same
        // Polish word. Editing a column here therefore changes that word everywhere it is looked
        // up, not on one screen only.
        add("Anuluj", "Скасувати", "Cancel", "Annuler", "Annulla", "Отмена");
        add("Zamknij", "Закрити", "Close", "Fermer", "Chiudi", "Закрыть");
        add("Wyślij", "Надіслати", "Send", "Envoyer", "Invia", "Отправить");
        // The trailing full stop is part of the key. get("en", "Zapisano") without the dot misses
        // the map and comes back as the Polish input, not "Saved.".
        add("Zapisano.", "Збережено.", "Saved.", "Enregistré.", "Salvato.", "Сохранено.");
        // The short and long vehicle labels are separate keys, so each can have its own length per
        // language. In this row the Ukrainian and Russian columns hold a shortened word, while the
        // details heading in the next row spells it out.
        add("Pojazd", "Авто", "Vehicle", "Véhicule", "Veicolo", "Авто");
        add("Dane pojazdu", "Дані автомобіля", "Vehicle details", "Données du véhicule", "Dati del veicolo", "Данные автомобиля");
        add("Informacje techniczne i aktualny przebieg", "Технічні дані та актуальний пробіг", "Technical details and current mileage", "Données techniques et kilométrage actuel", "Dati tecnici e chilometraggio attuale", "Технические данные и текущий пробег");
        // Upper-case headings are distinct from title-case text because HashMap lookups compare
        // strings exactly, case included. Only the upper-case form of this heading is listed, so
        // passing it in title case returns the Polish input unchanged.
        add("AKTUALNY POJAZD", "ПОТОЧНИЙ АВТОМОБІЛЬ", "CURRENT VEHICLE", "VÉHICULE ACTUEL", "VEICOLO ATTUALE", "ТЕКУЩИЙ АВТОМОБИЛЬ");
        add("Zdjęcie pojazdu", "Фото автомобіля", "Vehicle photo", "Photo du véhicule", "Foto del veicolo", "Фото автомобиля");
        add("Brak zdjęcia pojazdu", "Немає фото автомобіля", "No vehicle photo", "Aucune photo du véhicule", "Nessuna foto del veicolo", "Нет фото автомобиля");
        add("Aktualny przebieg", "Поточний пробіг", "Current mileage", "Kilométrage actuel", "Chilometraggio attuale", "Текущий пробег");
        add("Wpisz stan widoczny na liczniku pojazdu.", "Введіть значення з одометра автомобіля.", "Enter the value shown on the vehicle odometer.", "Saisissez la valeur affichée au compteur du véhicule.", "Inserisci il valore visualizzato sul contachilometri.", "Введите значение с одометра автомобиля.");
        // The unit in parentheses is part of the key and of each translation. A caller that builds
        // the label from a word plus a separate unit would not match this row.
        add("Nowy przebieg (km)", "Новий пробіг (км)", "New mileage (km)", "Nouveau kilométrage (km)", "Nuovo chilometraggio (km)", "Новый пробег (км)");
        add("Zapisz przebieg", "Зберегти пробіг", "Save mileage", "Enregistrer le kilométrage", "Salva chilometraggio", "Сохранить пробег");
        // These validation and result messages are matched as whole sentences. Appending a number
        // or other detail to the Polish text before calling get makes the lookup miss, so the key
        // has to be passed on its own.
        add("Nowy przebieg nie może być mniejszy od aktualnego.", "Новий пробіг не може бути меншим за поточний.", "The new mileage cannot be lower than the current value.", "Le nouveau kilométrage ne peut pas être inférieur à la valeur actuelle.", "Il nuovo chilometraggio non può essere inferiore a quello attuale.", "Новый пробег не может быть меньше текущего.");
        add("Podaj prawidłowy przebieg.", "Введіть правильний пробіг.", "Enter a valid mileage.", "Saisissez un kilométrage valide.", "Inserisci un chilometraggio valido.", "Введите корректный пробег.");
        add("Przebieg zaktualizowany.", "Пробіг оновлено.", "Mileage updated.", "Kilométrage mis à jour.", "Chilometraggio aggiornato.", "Пробег обновлён.");
        add("W systemie zapisany jest już wyższy przebieg.", "У системі вже збережено більший пробіг.", "A higher mileage is already saved in the system.", "Un kilométrage supérieur est déjà enregistré.", "Nel sistema è già registrato un chilometraggio superiore.", "В системе уже сохранён больший пробег.");
        // This offline-save message and the longer offline message near the end of the table are
        // separate keys with different wording, so each must be passed exactly as its own row
        // spells it.
        add("Przebieg zapisany offline. Wyślemy go automatycznie.", "Пробіг збережено офлайн і буде надіслано автоматично.", "Mileage saved offline and will be sent automatically.", "Kilométrage enregistré hors ligne et envoyé automatiquement.", "Chilometraggio salvato offline e inviato automaticamente.", "Пробег сохранён офлайн и будет отправлен автоматически.");
        add("Dane techniczne", "Технічні дані", "Technical details", "Données techniques", "Dati tecnici", "Технические данные");
        // The Polish and English columns hold the same word here. get still selects by language,
        // so "en", "pl" and any unknown code all return "Status", while "fr" returns "Statut".
        add("Status", "Статус", "Status", "Statut", "Stato", "Статус");
        // The French value equals the English one. Identical columns are stored separately anyway,
        // so changing one does not affect the other.
        add("Wymiary", "Розміри", "Dimensions", "Dimensions", "Dimensioni", "Размеры");
        add("Wyposażenie", "Оснащення", "Equipment", "Équipement", "Dotazione", "Оснащение");
        add("Terminy", "Терміни", "Due dates", "Échéances", "Scadenze", "Сроки");
        add("Następny serwis", "Наступне ТО", "Next service", "Prochain entretien", "Prossimo tagliando", "Следующее ТО");
        add("Serwis przy przebiegu", "ТО при пробігу", "Service at mileage", "Entretien au kilométrage", "Tagliando al chilometraggio", "ТО при пробеге");
        add("Brak ustawionych terminów.", "Терміни не встановлено.", "No due dates have been set.", "Aucune échéance n’est définie.", "Nessuna scadenza impostata.", "Сроки не установлены.");
        // Four availability words follow one another as a set of state labels. Each is a plain
        // key, so a state that arrives in another form, for example upper case, passes through get
        // untranslated.
        add("Dostępny", "Доступний", "Available", "Disponible", "Disponibile", "Доступен");
        add("W serwisie", "На сервісі", "In service", "En entretien", "In assistenza", "В сервисе");
        add("Niedostępny", "Недоступний", "Unavailable", "Indisponible", "Non disponibile", "Недоступен");
        add("Aktywny", "Активний", "Active", "Actif", "Attivo", "Активен");
        // This title-case key and the upper-case "BRAK DANYCH" further down are different map
        // entries. They happen to have different French and Russian wording, so the two cannot be
        // treated as interchangeable.
        add("Brak danych", "Немає даних", "No data", "Aucune donnée", "Nessun dato", "Нет данных");
        add("Twoja trasa, dokumenty i kontakt ze spedytorem w jednym miejscu.", "Маршрут, документи та зв’язок із диспетчером в одному місці.", "Your route, documents and dispatcher contact in one place.", "Votre itinéraire, vos documents et le contact avec l’exploitant au même endroit.", "Percorso, documenti e contatto con il dispatcher in un unico posto.", "Маршрут, документы и связь с диспетчером в одном месте.");
        // The rows from here through the activation errors share no structure with one another;
        // each is a complete key, and the grouping only keeps related text together for editing.
        add("AKTYWUJ TELEFON", "АКТИВУЙТЕ ТЕЛЕФОН", "ACTIVATE PHONE", "ACTIVER LE TÉLÉPHONE", "ATTIVA IL TELEFONO", "АКТИВИРУЙТЕ ТЕЛЕФОН");
        add("Połącz aplikację z pojazdem", "Під’єднайте застосунок до автомобіля", "Connect the app to the vehicle", "Connectez l’application au véhicule", "Collega l’app al veicolo", "Подключите приложение к автомобилю");
        // The product name inside the Polish sentence is repeated verbatim in every column. If the
        // name changes, every column and every caller's key text must change together, or lookups
        // stop matching.
        add("W BelnoVia wygeneruj jednorazowy kod dla pojazdu, a następnie wklej go poniżej.", "У BelnoVia створіть одноразовий код для автомобіля та вставте його нижче.", "Generate a one-time vehicle code in BelnoVia, then paste it below.", "Générez dans BelnoVia un code unique pour le véhicule, puis collez-le ci-dessous.", "Genera in BelnoVia un codice monouso per il veicolo e incollalo qui sotto.", "Создайте в BelnoVia одноразовый код автомобиля и вставьте его ниже.");
        add("Kod aktywacyjny", "Код активації", "Activation code", "Code d’activation", "Codice di attivazione", "Код активации");
        add("Zeskanuj kod QR", "Сканувати QR-код", "Scan QR code", "Scanner le code QR", "Scansiona il codice QR", "Сканировать QR-код");
        add("Aktywuj aplikację", "Активувати застосунок", "Activate app", "Activer l’application", "Attiva l’app", "Активировать приложение");
        // The key ends in a single ellipsis character, not three full stops. A caller passing the
        // text with three dots would miss this row and get the Polish text back for every
        // language.
        add("Łączenie…", "Підключення…", "Connecting…", "Connexion…", "Connessione…", "Подключение…");
        add("Bezpieczna sesja", "Захищений сеанс", "Secure session", "Session sécurisée", "Sessione sicura", "Защищённый сеанс");
        // Android Keystore is named in the values; in English, French and Italian the platform
        // term is kept as is rather than translated.
        add("Token jest szyfrowany w magazynie kluczy Androida.", "Токен зашифровано у сховищі ключів Android.", "The token is encrypted in the Android Keystore.", "Le jeton est chiffré dans le Keystore Android.", "Il token è crittografato nell’Android Keystore.", "Токен зашифрован в хранилище ключей Android.");
        add("Lokalizacja trasy", "Геолокація маршруту", "Route location", "Localisation du trajet", "Posizione del percorso", "Геолокация маршрута");
        add("Po zgodzie kierowcy pozycja trafia do dyspozytora.", "Після згоди водія місцезнаходження передається диспетчеру.", "With the driver’s consent, the position is sent to the dispatcher.", "Avec l’accord du conducteur, la position est transmise à l’exploitant.", "Con il consenso dell’autista, la posizione viene inviata al dispatcher.", "С согласия водителя местоположение передаётся диспетчеру.");
        add("Dokumenty i statusy", "Документи та статуси", "Documents and statuses", "Documents et statuts", "Documenti e stati", "Документы и статусы");
        add("CMR, zdjęcia, wiadomości i etapy realizacji zlecenia.", "CMR, фото, повідомлення та етапи виконання замовлення.", "CMR, photos, messages and order progress.", "CMR, photos, messages et étapes d’exécution.", "CMR, foto, messaggi e fasi dell’ordine.", "CMR, фотографии, сообщения и этапы выполнения заказа.");
        // Error messages are keyed the same way as labels: one full Polish sentence per row,
        // punctuation included. They are looked up only when a caller passes that exact sentence.
        add("Wpisz pełny kod aktywacyjny.", "Введіть повний код активації.", "Enter the full activation code.", "Saisissez le code d’activation complet.", "Inserisci il codice di attivazione completo.", "Введите полный код активации.");
        add("Telefon został połączony z pojazdem.", "Телефон під’єднано до автомобіля.", "The phone has been connected to the vehicle.", "Le téléphone a été connecté au véhicule.", "Il telefono è stato collegato al veicolo.", "Телефон подключён к автомобилю.");
        add("Nie udało się bezpiecznie zapisać sesji.", "Не вдалося безпечно зберегти сеанс.", "The session could not be saved securely.", "Impossible d’enregistrer la session de manière sécurisée.", "Impossibile salvare la sessione in modo sicuro.", "Не удалось безопасно сохранить сеанс.");
        add("Brak połączenia z BelnoVia. Sprawdź internet i spróbuj ponownie.", "Немає з’єднання з BelnoVia. Перевірте інтернет і повторіть спробу.", "No connection to BelnoVia. Check your internet connection and try again.", "Connexion à BelnoVia impossible. Vérifiez Internet et réessayez.", "Nessuna connessione a BelnoVia. Controlla Internet e riprova.", "Нет соединения с BelnoVia. Проверьте интернет и повторите попытку.");
        add("Kod QR nie zawiera kodu aktywacyjnego.", "QR-код не містить коду активації.", "The QR code does not contain an activation code.", "Le code QR ne contient pas de code d’activation.", "Il codice QR non contiene un codice di attivazione.", "QR-код не содержит код активации.");
        add("Nie udało się uruchomić skanera. Sprawdź usługi Google Play.", "Не вдалося запустити сканер. Перевірте сервіси Google Play.", "Could not start the scanner. Check Google Play services.", "Impossible de lancer le scanner. Vérifiez les services Google Play.", "Impossibile avviare lo scanner. Controlla i servizi Google Play.", "Не удалось запустить сканер. Проверьте сервисы Google Play.");
        // A short fallback phrase; because get returns the input unchanged when nothing matches, a
        // misspelled fallback key would still show the Polish phrase and never fail.
        add("Brak numeru", "Немає номера", "No number", "Aucun numéro", "Nessun numero", "Нет номера");
        add("TWÓJ POJAZD", "ВАШ АВТОМОБІЛЬ", "YOUR VEHICLE", "VOTRE VÉHICULE", "IL TUO VEICOLO", "ВАШ АВТОМОБИЛЬ");
        // The key starts with a bullet and two spaces. The paired-state badge further down starts
        // with a bullet and one space, so the spacing must match the caller's text exactly for
        // either row to be found.
        add("●  POŁĄCZONO", "●  ПІДКЛЮЧЕНО", "●  CONNECTED", "●  CONNECTÉ", "●  CONNESSO", "●  ПОДКЛЮЧЕНО");
        add("Udostępniaj lokalizację dyspozytorowi", "Надсилати геолокацію диспетчеру", "Share location with dispatcher", "Partager la position avec l’exploitant", "Condividi la posizione con il dispatcher", "Передавать местоположение диспетчеру");
        // "TACHOGRAF" here and "Tachograf" further down are separate entries because case is
        // significant; each caller must use the exact casing of the row it expects.
        add("TACHOGRAF", "ТАХОГРАФ", "TACHOGRAPH", "TACHYGRAPHE", "TACHIGRAFO", "ТАХОГРАФ");
        add("Dzisiaj, plan i historia", "Сьогодні, план та історія", "Today, plan and history", "Aujourd’hui, plan et historique", "Oggi, piano e cronologia", "Сегодня, план и история");
        add("Połącz VDO, sprawdź czasy albo wgraj plik DDD.", "Під’єднайте VDO, перевірте час або завантажте файл DDD.", "Connect VDO, check times or upload a DDD file.", "Connectez le VDO, consultez les temps ou importez un fichier DDD.", "Collega VDO, controlla i tempi o carica un file DDD.", "Подключите VDO, проверьте время или загрузите файл DDD.");
        add("Otwórz tachograf", "Відкрити тахограф", "Open tachograph", "Ouvrir le tachygraphe", "Apri tachigrafo", "Открыть тахограф");
        // Section headings appear in pairs: an upper-case label followed by a sentence-case title.
        // Each is looked up independently, so translating only one of the pair leaves the other in
        // Polish.
        add("DZISIAJ", "СЬОГОДНІ", "TODAY", "AUJOURD’HUI", "OGGI", "СЕГОДНЯ");
        add("Najważniejsze na teraz", "Найважливіше зараз", "Most important now", "Priorités du moment", "Più importante ora", "Самое важное сейчас");
        add("NASTĘPNE", "ДАЛІ", "NEXT", "À VENIR", "PROSSIMI", "ДАЛЕЕ");
        add("Zaplanowane trasy", "Заплановані маршрути", "Planned routes", "Trajets planifiés", "Percorsi pianificati", "Запланированные маршруты");
        add("HISTORIA", "ІСТОРІЯ", "HISTORY", "HISTORIQUE", "CRONOLOGIA", "ИСТОРИЯ");
        add("Ostatnio zakończone", "Нещодавно завершені", "Recently completed", "Récemment terminés", "Completati di recente", "Недавно завершённые");
        add("Wszystko spokojnie", "Усе спокійно", "All clear", "Tout est calme", "Tutto tranquillo", "Всё спокойно");
        add("Brak zleceń w tej sekcji.", "У цьому розділі немає замовлень.", "No orders in this section.", "Aucun ordre dans cette section.", "Nessun ordine in questa sezione.", "В этом разделе нет заказов.");
        add("Pojazd i terminy", "Автомобіль і терміни", "Vehicle and due dates", "Véhicule et échéances", "Veicolo e scadenze", "Автомобиль и сроки");
        add("Badanie techniczne", "Технічний огляд", "Technical inspection", "Contrôle technique", "Revisione", "Техосмотр");
        add("Tachograf", "Тахограф", "Tachograph", "Tachygraphe", "Tachigrafo", "Тахограф");
        add("Serwis", "Сервіс", "Service", "Entretien", "Assistenza", "Сервис");
        add("Odłącz ten telefon", "Від’єднати цей телефон", "Disconnect this phone", "Déconnecter ce téléphone", "Disconnetti questo telefono", "Отключить этот телефон");
        add("Odłączyć aplikację?", "Від’єднати застосунок?", "Disconnect the app?", "Déconnecter l’application ?", "Disconnettere l’app?", "Отключить приложение?");
        add("Aby ponownie połączyć telefon, będzie potrzebny nowy kod aktywacyjny.", "Для повторного підключення телефона знадобиться новий код активації.", "A new activation code will be required to reconnect the phone.", "Un nouveau code d’activation sera nécessaire pour reconnecter le téléphone.", "Per ricollegare il telefono servirà un nuovo codice di attivazione.", "Для повторного подключения телефона потребуется новый код активации.");
        add("Odłącz", "Від’єднати", "Disconnect", "Déconnecter", "Disconnetti", "Отключить");
        add("Trasa", "Маршрут", "Route", "Trajet", "Percorso", "Маршрут");
        // A lone lower-case word. It matches only in exactly this form; "Cel" with a capital
        // letter is not in the map and is returned unchanged.
        add("cel", "пункт призначення", "destination", "destination", "destinazione", "пункт назначения");
        add("termin do ustalenia", "термін уточнюється", "date to be agreed", "date à convenir", "data da concordare", "дата уточняется");
        add("Wróć do tras", "Назад до маршрутів", "Back to routes", "Retour aux trajets", "Torna ai percorsi", "Назад к маршрутам");
        add("Zlecenie", "Замовлення", "Order", "Ordre", "Ordine", "Заказ");
        // "Zlecenie" and "ZLECENIE" are both listed because lookups are case-sensitive; dropping
        // either row would leave that casing untranslated.
        add("ZLECENIE", "ЗАМОВЛЕННЯ", "ORDER", "ORDRE", "ORDINE", "ЗАКАЗ");
        add("Punkty trasy", "Точки маршруту", "Route stops", "Étapes du trajet", "Tappe del percorso", "Точки маршрута");
        add("Zmień etap realizacji", "Змінити етап виконання", "Change progress stage", "Modifier l’étape", "Cambia fase di avanzamento", "Изменить этап выполнения");
        // Six stage labels listed in progress order. The map stores only display text, so the
        // order of progress and which changes are allowed are not recorded here; each label is
        // translated on its own.
        add("Na załadunku", "На завантаженні", "At loading", "Au chargement", "Al carico", "На погрузке");
        add("Załadunek rozpoczęty", "Завантаження розпочато", "Loading started", "Chargement commencé", "Carico iniziato", "Погрузка начата");
        add("Załadowano", "Завантажено", "Loaded", "Chargé", "Caricato", "Загружено");
        add("Na rozładunku", "На розвантаженні", "At unloading", "Au déchargement", "Allo scarico", "На разгрузке");
        add("Rozładunek rozpoczęty", "Розвантаження розпочато", "Unloading started", "Déchargement commencé", "Scarico iniziato", "Разгрузка начата");
        add("Dostarczono", "Доставлено", "Delivered", "Livré", "Consegnato", "Доставлено");
        // Actions on an order screen. The "PDF" token in the document row is kept unchanged in
        // every column.
        add("Zgłoś problem", "Повідомити про проблему", "Report a problem", "Signaler un problème", "Segnala un problema", "Сообщить о проблеме");
        add("Dodaj CMR, zdjęcie lub PDF", "Додати CMR, фото або PDF", "Add CMR, photo or PDF", "Ajouter CMR, photo ou PDF", "Aggiungi CMR, foto o PDF", "Добавить CMR, фото или PDF");
        add("Dokumenty", "Документи", "Documents", "Documents", "Documenti", "Документы");
        add("Rozmowa ze spedytorem", "Розмова з диспетчером", "Chat with dispatcher", "Conversation avec l’exploitant", "Chat con il dispatcher", "Чат с диспетчером");
        add("Brak wiadomości. Możesz rozpocząć rozmowę poniżej.", "Повідомлень немає. Почніть розмову нижче.", "No messages. You can start a conversation below.", "Aucun message. Vous pouvez commencer la conversation ci-dessous.", "Nessun messaggio. Puoi iniziare una conversazione qui sotto.", "Сообщений нет. Начните разговор ниже.");
        add("Napisz wiadomość…", "Напишіть повідомлення…", "Write a message…", "Écrire un message…", "Scrivi un messaggio…", "Напишите сообщение…");
        add("Wyślij wiadomość", "Надіслати повідомлення", "Send message", "Envoyer le message", "Invia messaggio", "Отправить сообщение");
        add("Wpisz treść wiadomości.", "Введіть текст повідомлення.", "Enter a message.", "Saisissez un message.", "Inserisci un messaggio.", "Введите текст сообщения.");
        // Upper-case stop-type labels, separate from the sentence-case stage labels above that use
        // the same root words.
        add("ZAŁADUNEK", "ЗАВАНТАЖЕННЯ", "LOADING", "CHARGEMENT", "CARICO", "ПОГРУЗКА");
        add("ROZŁADUNEK", "РОЗВАНТАЖЕННЯ", "UNLOADING", "DÉCHARGEMENT", "SCARICO", "РАЗГРУЗКА");
        add("Towar", "Вантаж", "Cargo", "Marchandise", "Merce", "Груз");
        add("Uwagi", "Примітки", "Notes", "Remarques", "Note", "Примечания");
        add("Nawiguj", "Навігація", "Navigate", "Naviguer", "Naviga", "Навигация");
        add("TWÓJ SPEDYTOR", "ВАШ ДИСПЕТЧЕР", "YOUR DISPATCHER", "VOTRE EXPLOITANT", "IL TUO DISPATCHER", "ВАШ ДИСПЕТЧЕР");
        // This key and the next one share identical translations in all five non-Polish columns.
        // The difference between them is visible only for Polish and other codes that fall to the
        // default branch.
        add("Dyspozytor", "Диспетчер", "Dispatcher", "Exploitant", "Dispatcher", "Диспетчер");
        add("Spedytor", "Диспетчер", "Dispatcher", "Exploitant", "Dispatcher", "Диспетчер");
        // A single short pronoun key. The Italian column uses the informal form, consistent with
        // the other Italian values in this table.
        add("Ty", "Ви", "You", "Vous", "Tu", "Вы");
        add("Zmienić etap zlecenia?", "Змінити етап замовлення?", "Change the order stage?", "Modifier l’étape de l’ordre ?", "Cambiare la fase dell’ordine?", "Изменить этап заказа?");
        add("Nowy etap", "Новий етап", "New stage", "Nouvelle étape", "Nuova fase", "Новый этап");
        add("Informacja będzie od razu widoczna dla spedytora.", "Інформація одразу буде доступна диспетчеру.", "The dispatcher will see the update immediately.", "L’exploitant verra immédiatement la mise à jour.", "Il dispatcher vedrà subito l’aggiornamento.", "Диспетчер сразу увидит обновление.");
        add("Zapisz etap", "Зберегти етап", "Save stage", "Enregistrer l’étape", "Salva fase", "Сохранить этап");
        // Six problem-category labels in a row. Like the stage labels, they are plain keys with no
        // link to each other inside this class.
        add("Opóźnienie", "Затримка", "Delay", "Retard", "Ritardo", "Задержка");
        add("Uszkodzenie", "Пошкодження", "Damage", "Dommage", "Danno", "Повреждение");
        add("Awaria pojazdu", "Поломка автомобіля", "Vehicle breakdown", "Panne du véhicule", "Guasto del veicolo", "Поломка автомобиля");
        add("Problem z towarem", "Проблема з вантажем", "Cargo problem", "Problème de marchandise", "Problema con la merce", "Проблема с грузом");
        add("Brak dokumentów", "Немає документів", "Missing documents", "Documents manquants", "Documenti mancanti", "Нет документов");
        add("Inne", "Інше", "Other", "Autre", "Altro", "Другое");
        add("Opisz problem i potrzebną pomoc", "Опишіть проблему та потрібну допомогу", "Describe the problem and the help needed", "Décrivez le problème et l’aide nécessaire", "Descrivi il problema e l’aiuto necessario", "Опишите проблему и необходимую помощь");
        add("Opisz problem", "Опишіть проблему", "Describe the problem", "Décrivez le problème", "Descrivi il problema", "Опишите проблему");
        add("Problem wysłany do dyspozytora.", "Проблему надіслано диспетчеру.", "The problem was sent to the dispatcher.", "Le problème a été envoyé à l’exploitant.", "Il problema è stato inviato al dispatcher.", "Проблема отправлена диспетчеру.");
        add("Dokument został wysłany.", "Документ надіслано.", "The document was sent.", "Le document a été envoyé.", "Il documento è stato inviato.", "Документ отправлен.");
        add("Przerwano wysyłanie dokumentu. Spróbuj ponownie.", "Надсилання документа перервано. Спробуйте ще раз.", "Document upload was interrupted. Try again.", "L’envoi du document a été interrompu. Réessayez.", "Invio del documento interrotto. Riprova.", "Отправка документа прервана. Повторите попытку.");
        // Rows from here cover the driving-time screen. Several keys contain format or product
        // terms that stay the same across languages, such as the file-format name.
        add("Dzisiaj i limity", "Сьогодні та ліміти", "Today and limits", "Aujourd’hui et limites", "Oggi e limiti", "Сегодня и лимиты");
        add("Dzisiaj", "Сьогодні", "Today", "Aujourd’hui", "Oggi", "Сегодня");
        add("Twoje tacho", "Ваш тахограф", "Your tacho", "Votre tachygraphe", "Il tuo tachigrafo", "Ваш тахограф");
        add("Połącz telefon z tachografem", "Під’єднайте телефон до тахографа", "Connect the phone to the tachograph", "Connectez le téléphone au tachygraphe", "Collega il telefono al tachigrafo", "Подключите телефон к тахографу");
        add("Synchronizacja danych jest aktywna.", "Синхронізація даних активна.", "Data synchronization is active.", "La synchronisation des données est active.", "La sincronizzazione dei dati è attiva.", "Синхронизация данных активна.");
        add("Sparuj VDO przez Bluetooth albo dodaj plik DDD.", "Спаріть VDO через Bluetooth або додайте файл DDD.", "Pair VDO via Bluetooth or add a DDD file.", "Associez le VDO en Bluetooth ou ajoutez un fichier DDD.", "Associa VDO tramite Bluetooth o aggiungi un file DDD.", "Сопрягите VDO по Bluetooth или добавьте файл DDD.");
        add("Urządzenie jest sparowane. Pełny odczyt wymaga adaptera VDO.", "Пристрій спарено. Для повного зчитування потрібен адаптер VDO.", "The device is paired. Full data access requires a VDO adapter.", "L’appareil est associé. La lecture complète nécessite un adaptateur VDO.", "Il dispositivo è associato. La lettura completa richiede un adattatore VDO.", "Устройство сопряжено. Для полного чтения нужен адаптер VDO.");
        // The key starts with a filled bullet and one space, unlike the two-space badges
        // elsewhere. The next row starts with a hollow circle, so the two status badges differ in
        // their first character as well as their words.
        add("● SPAROWANO", "● СПАРЕНО", "● PAIRED", "● ASSOCIÉ", "● ASSOCIATO", "● СОПРЯЖЕНО");
        add("○ BRAK ODCZYTU", "○ НЕМАЄ ДАНИХ", "○ NO DATA", "○ AUCUNE LECTURE", "○ NESSUN DATO", "○ НЕТ ДАННЫХ");
        add("Połącz tachograf", "Під’єднати тахограф", "Connect tachograph", "Connecter le tachygraphe", "Collega tachigrafo", "Подключить тахограф");
        add("Sprawdź połączenie Bluetooth", "Перевірити Bluetooth-з’єднання", "Check Bluetooth connection", "Vérifier la connexion Bluetooth", "Controlla connessione Bluetooth", "Проверить Bluetooth-соединение");
        add("Wgraj plik DDD", "Завантажити файл DDD", "Upload DDD file", "Importer un fichier DDD", "Carica file DDD", "Загрузить файл DDD");
        // Four period labels for driving totals. The numeric period in the fourth key is plain
        // text, so a differently formatted period such as "Jazda 14 dni" is not a key.
        add("Jazda dziś", "Кермування сьогодні", "Driving today", "Conduite aujourd’hui", "Guida oggi", "Вождение сегодня");
        add("Praca dziś", "Робота сьогодні", "Work today", "Travail aujourd’hui", "Lavoro oggi", "Работа сегодня");
        add("Jazda tydzień", "Кермування за тиждень", "Weekly driving", "Conduite semaine", "Guida settimanale", "Вождение за неделю");
        add("Jazda 2 tygodnie", "Кермування за 2 тижні", "Driving over 2 weeks", "Conduite sur 2 semaines", "Guida su 2 settimane", "Вождение за 2 недели");
        // The limit value is part of the key text, so only these exact strings are translated. For
        // example, get("en", "limit 60:00") finds no row and returns "limit 60:00" in Polish,
        // whatever the language.
        add("limit standardowy 09:00", "стандартний ліміт 09:00", "standard limit 09:00", "limite standard 09:00", "limite standard 09:00", "стандартный лимит 09:00");
        add("bieżąca aktywność", "поточна активність", "current activity", "activité actuelle", "attività corrente", "текущая активность");
        add("limit 56:00", "ліміт 56:00", "limit 56:00", "limite 56:00", "limite 56:00", "лимит 56:00");
        add("limit 90:00", "ліміт 90:00", "limit 90:00", "limite 90:00", "limite 90:00", "лимит 90:00");
        add("Brak ostrzeżeń w dostępnych danych.", "У доступних даних немає попереджень.", "No warnings in the available data.", "Aucun avertissement dans les données disponibles.", "Nessun avviso nei dati disponibili.", "В доступных данных нет предупреждений.");
        add("Brak danych aktywności. Dodaj podpisany DDD albo uruchom synchronizację VDO.", "Немає даних активності. Додайте підписаний DDD або запустіть синхронізацію VDO.", "No activity data. Add a signed DDD or start VDO synchronization.", "Aucune donnée d’activité. Ajoutez un DDD signé ou lancez la synchronisation VDO.", "Nessun dato di attività. Aggiungi un DDD firmato o avvia la sincronizzazione VDO.", "Нет данных активности. Добавьте подписанный DDD или запустите синхронизацию VDO.");
        add("Plan", "План", "Plan", "Plan", "Piano", "План");
        add("Czy kolejny odcinek mieści się w limitach?", "Чи вкладається наступна ділянка в ліміти?", "Does the next leg fit within the limits?", "Le prochain trajet respecte-t-il les limites ?", "La prossima tratta rientra nei limiti?", "Укладывается ли следующий участок в лимиты?");
        // A whole paragraph is a single key. Any change to the Polish wording, spacing or numbers
        // in the caller must be mirrored here, or the lookup misses and the Polish paragraph is
        // shown in every language.
        add("Pełna prognoza będzie liczona z aktualnej sekwencji aktywności. System kontroluje próg 4:30 jazdy, 9/10 h dziennie, 56 h tygodniowo i 90 h w dwóch tygodniach.", "Повний прогноз розраховується з поточної послідовності активності. Система контролює 4:30 керування, 9/10 годин на день, 56 годин на тиждень і 90 годин за два тижні.", "The full forecast uses the current activity sequence. The system checks 4:30 driving, 9/10 hours daily, 56 hours weekly and 90 hours over two weeks.", "La prévision utilise la séquence d’activité actuelle. Le système contrôle 4 h 30 de conduite, 9/10 h par jour, 56 h par semaine et 90 h sur deux semaines.", "La previsione usa la sequenza di attività corrente. Il sistema controlla 4:30 di guida, 9/10 ore al giorno, 56 ore settimanali e 90 ore in due settimane.", "Прогноз использует текущую последовательность активности. Система контролирует 4:30 вождения, 9/10 часов в день, 56 часов в неделю и 90 часов за две недели.");
        // The key contains an em dash surrounded by spaces. A caller using a plain hyphen instead
        // would miss this row.
        add("Dane pomocnicze — szczególne wyjątki wymagają potwierdzenia na tachografie.", "Допоміжні дані — особливі винятки потрібно підтвердити на тахографі.", "Guidance only — special exceptions must be confirmed on the tachograph.", "Données indicatives — les exceptions doivent être confirmées sur le tachygraphe.", "Dati indicativi: le eccezioni devono essere confermate sul tachigrafo.", "Справочные данные — особые исключения нужно подтвердить на тахографе.");
        add("Historia", "Історія", "History", "Historique", "Cronologia", "История");
        add("Nie wgrano jeszcze żadnego pliku DDD.", "Файли DDD ще не завантажено.", "No DDD file has been uploaded yet.", "Aucun fichier DDD n’a encore été importé.", "Nessun file DDD è stato ancora caricato.", "Файлы DDD ещё не загружены.");
        add("Plik DDD", "Файл DDD", "DDD file", "Fichier DDD", "File DDD", "Файл DDD");
        add("Połącz VDO przez Bluetooth", "Під’єднати VDO через Bluetooth", "Connect VDO via Bluetooth", "Connecter le VDO en Bluetooth", "Collega VDO tramite Bluetooth", "Подключить VDO по Bluetooth");
        // This key spans four lines joined by newline characters and contains arrow characters.
        // The caller must pass the same text with the same line breaks; one differing character,
        // such as a carriage return before a newline, makes the lookup miss.
        add("1. Na DTCO otwórz menu Kierowca → Bluetooth → Parowanie.\n2. Włącz parowanie w telefonie.\n3. Porównaj 6-cyfrowy PIN na obu urządzeniach i zatwierdź.\n4. Wróć do FoxDriver.", "1. На DTCO відкрийте Водій → Bluetooth → Спарювання.\n2. Увімкніть спарювання на телефоні.\n3. Порівняйте 6-значний PIN на обох пристроях і підтвердьте.\n4. Поверніться до FoxDriver.", "1. On the DTCO open Driver → Bluetooth → Pairing.\n2. Enable pairing on the phone.\n3. Compare the 6-digit PIN on both devices and confirm.\n4. Return to FoxDriver.", "1. Sur le DTCO, ouvrez Conducteur → Bluetooth → Appairage.\n2. Activez l’appairage sur le téléphone.\n3. Comparez le code PIN à 6 chiffres et confirmez.\n4. Revenez dans FoxDriver.", "1. Sul DTCO apri Conducente → Bluetooth → Associazione.\n2. Attiva l’associazione sul telefono.\n3. Confronta il PIN a 6 cifre e conferma.\n4. Torna a FoxDriver.", "1. На DTCO откройте Водитель → Bluetooth → Сопряжение.\n2. Включите сопряжение на телефоне.\n3. Сравните 6-значный PIN на обоих устройствах и подтвердите.\n4. Вернитесь в FoxDriver.");
        add("Już sparowany", "Вже спарено", "Already paired", "Déjà associé", "Già associato", "Уже сопряжено");
        add("Otwórz Bluetooth", "Відкрити Bluetooth", "Open Bluetooth", "Ouvrir Bluetooth", "Apri Bluetooth", "Открыть Bluetooth");
        add("Ten telefon nie obsługuje Bluetooth.", "Цей телефон не підтримує Bluetooth.", "This phone does not support Bluetooth.", "Ce téléphone ne prend pas en charge le Bluetooth.", "Questo telefono non supporta il Bluetooth.", "Этот телефон не поддерживает Bluetooth.");
        add("Nie znaleziono sparowanego tachografu", "Спарений тахограф не знайдено", "No paired tachograph found", "Aucun tachygraphe associé", "Nessun tachigrafo associato", "Сопряжённый тахограф не найден");
        add("Najpierw uruchom parowanie w menu DTCO i zaakceptuj ten sam PIN na tachografie oraz telefonie.", "Спочатку запустіть спарювання в меню DTCO та підтвердьте однаковий PIN на тахографі й телефоні.", "Start pairing in the DTCO menu first and accept the same PIN on the tachograph and phone.", "Lancez d’abord l’appairage dans le menu DTCO et acceptez le même code PIN sur le tachygraphe et le téléphone.", "Avvia prima l’associazione dal menu DTCO e conferma lo stesso PIN sul tachigrafo e sul telefono.", "Сначала запустите сопряжение в меню DTCO и подтвердите одинаковый PIN на тахографе и телефоне.");
        add("Ustawienia Bluetooth", "Налаштування Bluetooth", "Bluetooth settings", "Paramètres Bluetooth", "Impostazioni Bluetooth", "Настройки Bluetooth");
        add("Wybierz tachograf", "Оберіть тахограф", "Choose tachograph", "Choisir le tachygraphe", "Scegli tachigrafo", "Выберите тахограф");
        add("Plik DDD zapisano w archiwum.", "Файл DDD збережено в архіві.", "The DDD file was saved in the archive.", "Le fichier DDD a été enregistré dans l’archive.", "Il file DDD è stato salvato nell’archivio.", "Файл DDD сохранён в архиве.");
        add("Nie udało się wysłać pliku DDD.", "Не вдалося надіслати файл DDD.", "The DDD file could not be uploaded.", "Impossible d’envoyer le fichier DDD.", "Impossibile inviare il file DDD.", "Не удалось отправить файл DDD.");
        // A lone lower-case word with a full stop. It matches only when passed exactly like this,
        // because get never splits the text or searches inside a longer string.
        add("zapisany.", "збережено.", "saved.", "enregistré.", "salvato.", "сохранён.");
        // Navigation labels. The English and Italian columns use "Home" rather than a literal
        // rendering, which shows that each column is chosen independently and not derived from
        // another.
        add("Start", "Старт", "Home", "Accueil", "Home", "Старт");
        add("Zlecenia", "Замовлення", "Orders", "Ordres", "Ordini", "Заказы");
        add("Język", "Мова", "Language", "Langue", "Lingua", "Язык");
        add("Kierowca online", "Водій онлайн", "Driver online", "Conducteur en ligne", "Autista online", "Водитель онлайн");
        add("AKTYWNY POJAZD", "АКТИВНИЙ АВТОМОБІЛЬ", "ACTIVE VEHICLE", "VÉHICULE ACTIF", "VEICOLO ATTIVO", "АКТИВНЫЙ АВТОМОБИЛЬ");
        // Another two-space bullet badge. The English and Italian values are identical to each
        // other but are stored separately.
        add("●  ONLINE", "●  ОНЛАЙН", "●  ONLINE", "●  EN LIGNE", "●  ONLINE", "●  ОНЛАЙН");
        // Upper-case section headings for the time screen. Some French values here are shortened
        // and are not word-for-word versions of the Polish key.
        add("CENTRUM CZASU PRACY", "ЦЕНТР РОБОЧОГО ЧАСУ", "WORK TIME CENTER", "CENTRE DES TEMPS", "CENTRO TEMPI", "ЦЕНТР РАБОЧЕГО ВРЕМЕНИ");
        add("Tachograf i limity", "Тахограф і ліміти", "Tachograph and limits", "Tachygraphe et limites", "Tachigrafo e limiti", "Тахограф и лимиты");
        add("Odczyty, ostrzeżenia i archiwum DDD.", "Показники, попередження та архів DDD.", "Readings, warnings and DDD archive.", "Relevés, alertes et archive DDD.", "Letture, avvisi e archivio DDD.", "Показания, предупреждения и архив DDD.");
        add("Szczegóły realizacji", "Деталі виконання", "Order details", "Détails d’exécution", "Dettagli esecuzione", "Детали выполнения");
        add("TRASA", "МАРШРУТ", "ROUTE", "ITINÉRAIRE", "PERCORSO", "МАРШРУТ");
        add("Punkty zlecenia", "Точки замовлення", "Order stops", "Étapes de l’ordre", "Tappe dell’ordine", "Точки заказа");
        add("REALIZACJA", "ВИКОНАННЯ", "PROGRESS", "EXÉCUTION", "ESECUZIONE", "ВЫПОЛНЕНИЕ");
        add("Zmień etap", "Змінити етап", "Change stage", "Modifier l’étape", "Cambia fase", "Изменить этап");
        add("DOKUMENTY", "ДОКУМЕНТИ", "DOCUMENTS", "DOCUMENTS", "DOCUMENTI", "ДОКУМЕНТЫ");
        add("Dodaj dokument", "Додати документ", "Add document", "Ajouter un document", "Aggiungi documento", "Добавить документ");
        add("Skanuj aparatem", "Сканувати камерою", "Scan with camera", "Scanner avec l’appareil", "Scansiona con fotocamera", "Сканировать камерой");
        add("Wybierz plik", "Вибрати файл", "Choose file", "Choisir un fichier", "Scegli file", "Выбрать файл");
        add("KONTAKT", "ЗВ’ЯЗОК", "CONTACT", "CONTACT", "CONTATTO", "КОНТАКТ");
        add("Czasy, limity i pliki DDD", "Час, ліміти та файли DDD", "Times, limits and DDD files", "Temps, limites et fichiers DDD", "Tempi, limiti e file DDD", "Время, лимиты и файлы DDD");
        add("TACHO KIEROWCY", "ТАХО ВОДІЯ", "DRIVER TACHO", "TACHY CONDUCTEUR", "TACHO AUTISTA", "ТАХО ВОДИТЕЛЯ");
        // The same key appears again among the connection messages further down. Because add uses
        // put, the later row replaces this one during initialization, so for "en" get returns "No
        // connection", not "Not connected".
        add("Brak połączenia", "Немає з’єднання", "Not connected", "Non connecté", "Non connesso", "Нет соединения");
        add("Połącz VDO lub zaimportuj DDD", "Під’єднайте VDO або імпортуйте DDD", "Connect VDO or import DDD", "Connectez le VDO ou importez un DDD", "Collega VDO o importa DDD", "Подключите VDO или импортируйте DDD");
        add("Urządzenie sparowane z telefonem", "Пристрій спарено з телефоном", "Device paired with phone", "Appareil associé au téléphone", "Dispositivo associato al telefono", "Устройство сопряжено с телефоном");
        add("Dane są synchronizowane na żywo", "Дані синхронізуються наживо", "Data is syncing live", "Données synchronisées en direct", "Dati sincronizzati in tempo reale", "Данные синхронизируются в реальном времени");
        // Every column is identical, so get returns the same word for any language. The row still
        // matters: without it the result would be identical too, because get returns unmatched
        // text unchanged.
        add("Bluetooth", "Bluetooth", "Bluetooth", "Bluetooth", "Bluetooth", "Bluetooth");
        add("Dodaj DDD", "Додати DDD", "Add DDD", "Ajouter DDD", "Aggiungi DDD", "Добавить DDD");
        // Upper-case labels for the live view. The Russian value is noticeably longer than the
        // others, which may affect layout where this label is shown.
        add("NA ŻYWO", "НАЖИВО", "LIVE", "EN DIRECT", "LIVE", "В РЕАЛЬНОМ ВРЕМЕНИ");
        add("DO OBOWIĄZKOWEJ PRZERWY", "ДО ОБОВ’ЯЗКОВОЇ ПЕРЕРВИ", "UNTIL REQUIRED BREAK", "AVANT PAUSE OBLIGATOIRE", "ALLA PAUSA OBBLIGATORIA", "ДО ОБЯЗАТЕЛЬНОГО ПЕРЕРЫВА");
        add("Dodaj aktualne dane z tachografu", "Додайте актуальні дані тахографа", "Add current tachograph data", "Ajoutez les données actuelles", "Aggiungi dati aggiornati", "Добавьте актуальные данные тахографа");
        add("W NORMIE", "У НОРМІ", "ON TRACK", "CONFORME", "IN REGOLA", "В НОРМЕ");
        add("UWAGA", "УВАГА", "WARNING", "ATTENTION", "ATTENZIONE", "ВНИМАНИЕ");
        add("BRAK DANYCH", "НЕМАЄ ДАНИХ", "NO DATA", "AUCUNE DONNÉE", "NESSUN DATO", "НЕТ ДАННЫХ");
        // The key contains an em dash; as with the other dashed keys, a plain hyphen in the
        // caller's text would miss it.
        add("Jazda dzienna — pozostało", "Денне керування — залишилось", "Daily driving remaining", "Conduite journalière restante", "Guida giornaliera rimanente", "Дневное вождение — осталось");
        add("Dzisiaj wykorzystano", "Сьогодні використано", "Used today", "Utilisé aujourd’hui", "Usato oggi", "Сегодня использовано");
        add("Okres pracy", "Робочий період", "Work period", "Période de travail", "Periodo di lavoro", "Рабочий период");
        add("Odpoczynek dziś", "Відпочинок сьогодні", "Rest today", "Repos aujourd’hui", "Riposo oggi", "Отдых сегодня");
        // The "2" is part of the key, so only this exact heading, with the digit and spaces as
        // written, is translated.
        add("TYDZIEŃ I 2 TYGODNIE", "ТИЖДЕНЬ І 2 ТИЖНІ", "WEEK AND 2 WEEKS", "SEMAINE ET 2 SEMAINES", "SETTIMANA E 2 SETTIMANE", "НЕДЕЛЯ И 2 НЕДЕЛИ");
        add("Limity długoterminowe", "Довгострокові ліміти", "Long-term limits", "Limites à long terme", "Limiti a lungo termine", "Долгосрочные лимиты");
        add("Tydzień wykorzystano", "За тиждень використано", "Week used", "Semaine utilisée", "Settimana usata", "За неделю использовано");
        add("Tydzień pozostało", "За тиждень залишилось", "Week remaining", "Semaine restante", "Settimana rimanente", "За неделю осталось");
        add("2 tygodnie wykorzystano", "За 2 тижні використано", "2 weeks used", "2 semaines utilisées", "2 settimane usate", "За 2 недели использовано");
        add("2 tygodnie pozostało", "За 2 тижні залишилось", "2 weeks remaining", "2 semaines restantes", "2 settimane rimanenti", "За 2 недели осталось");
        add("Analiza limitów", "Аналіз лімітів", "Limit analysis", "Analyse des limites", "Analisi limiti", "Анализ лимитов");
        add("ARCHIWUM", "АРХІВ", "ARCHIVE", "ARCHIVE", "ARCHIVIO", "АРХИВ");
        add("Pliki DDD", "Файли DDD", "DDD files", "Fichiers DDD", "File DDD", "Файлы DDD");
        // Permission and connection messages. Each is a full sentence key, matched including its
        // final full stop.
        add("Dostęp do Bluetooth jest potrzebny do znalezienia tachografu.", "Доступ до Bluetooth потрібен для пошуку тахографа.", "Bluetooth access is required to find the tachograph.", "L’accès Bluetooth est nécessaire pour trouver le tachygraphe.", "L’accesso Bluetooth è necessario per trovare il tachigrafo.", "Для поиска тахографа нужен доступ к Bluetooth.");
        add("Bez dostępu do lokalizacji nie można przesyłać trasy.", "Без доступу до геолокації маршрут не можна передавати.", "The route cannot be shared without location access.", "Le trajet ne peut pas être transmis sans accès à la localisation.", "Il percorso non può essere trasmesso senza accesso alla posizione.", "Без доступа к геолокации маршрут нельзя передавать.");
        add("Lokalizacja jest przesyłana do BelnoVia.", "Геолокація передається до BelnoVia.", "Location is being sent to BelnoVia.", "La position est transmise à BelnoVia.", "La posizione viene inviata a BelnoVia.", "Местоположение передаётся в BelnoVia.");
        // This message, and the connection error after it, carry their own wording independent of
        // the similar activation-screen messages above; the two sets are not linked in the map.
        add("Sesja wygasła. Aktywuj aplikację ponownie.", "Сеанс завершився. Активуйте застосунок знову.", "The session has expired. Activate the app again.", "La session a expiré. Activez de nouveau l’application.", "La sessione è scaduta. Attiva di nuovo l’app.", "Сеанс истёк. Активируйте приложение снова.");
        add("Nie udało się połączyć z BelnoVia. Sprawdź internet.", "Не вдалося підключитися до BelnoVia. Перевірте інтернет.", "Could not connect to BelnoVia. Check your internet connection.", "Impossible de se connecter à BelnoVia. Vérifiez Internet.", "Impossibile connettersi a BelnoVia. Controlla Internet.", "Не удалось подключиться к BelnoVia. Проверьте интернет.");
        // This row replaces the earlier entry under the same key because it is added later in the
        // initializer. Swapping the two rows would switch which English text, "No connection" or
        // "Not connected", get returns for this key.
        add("Brak połączenia", "Немає з’єднання", "No connection", "Pas de connexion", "Nessuna connessione", "Нет соединения");
        add("Spróbuj ponownie", "Спробувати ще раз", "Try again", "Réessayer", "Riprova", "Повторить");
        // A setting label and its explanation. The two are looked up separately, so each needs its
        // own exact key.
        add("Automatyczne etapy po wjeździe na punkt", "Автоматичні етапи після прибуття до точки", "Automatic stages on arrival", "Étapes automatiques à l’arrivée", "Fasi automatiche all’arrivo", "Автоматические этапы по прибытии");
        add("Wymaga włączonego udostępniania lokalizacji.", "Потрібно ввімкнути передачу геолокації.", "Location sharing must be enabled.", "Le partage de position doit être activé.", "La condivisione della posizione deve essere attiva.", "Необходимо включить передачу геолокации.");
        // Offline-mode labels. The waiting label has no full stop, unlike the sentence above it,
        // and the key must match that difference.
        add("Tryb offline", "Офлайн-режим", "Offline mode", "Mode hors ligne", "Modalità offline", "Офлайн-режим");
        add("Synchronizacja danych", "Синхронізація даних", "Data synchronization", "Synchronisation des données", "Sincronizzazione dati", "Синхронизация данных");
        add("Wyświetlam dane zapisane w telefonie.", "Показано дані, збережені в телефоні.", "Showing data saved on the phone.", "Affichage des données enregistrées sur le téléphone.", "Visualizzazione dei dati salvati sul telefono.", "Показаны данные, сохранённые в телефоне.");
        add("Oczekuje na synchronizację", "Очікує синхронізації", "Waiting to sync", "En attente de synchronisation", "In attesa di sincronizzazione", "Ожидает синхронизации");
        // Document-capture labels. They are distinct from the shorter "Skanuj aparatem" and
        // "Wybierz plik" keys above, although the wording overlaps.
        add("Skanuj dokument", "Сканувати документ", "Scan document", "Scanner un document", "Scansiona documento", "Сканировать документ");
        add("Wybierz plik z telefonu", "Вибрати файл із телефону", "Choose file from phone", "Choisir un fichier du téléphone", "Scegli file dal telefono", "Выбрать файл с телефона");
        add("Dokument zapisany. Zostanie wysłany automatycznie.", "Документ збережено. Його буде надіслано автоматично.", "Document saved. It will be sent automatically.", "Document enregistré. Il sera envoyé automatiquement.", "Documento salvato. Verrà inviato automaticamente.", "Документ сохранён. Он будет отправлен автоматически.");
        add("Zapisano offline. Wyślemy automatycznie po odzyskaniu internetu.", "Збережено офлайн. Дані буде надіслано після відновлення інтернету.", "Saved offline. It will be sent when internet access returns.", "Enregistré hors ligne. L’envoi reprendra au retour d’Internet.", "Salvato offline. Verrà inviato quando torna Internet.", "Сохранено офлайн. Данные отправятся после восстановления интернета.");
        add("Nie udało się uruchomić skanera dokumentów.", "Не вдалося запустити сканер документів.", "Could not start the document scanner.", "Impossible de lancer le scanner de documents.", "Impossibile avviare lo scanner documenti.", "Не удалось запустить сканер документов.");
        // Last row of the table. New rows can go anywhere in this block, but a key that is already
        // present replaces the earlier entry rather than adding a second one.
        add("Nie udało się zapisać dokumentu w telefonie.", "Не вдалося зберегти документ у телефоні.", "Could not save the document on the phone.", "Impossible d’enregistrer le document sur le téléphone.", "Impossibile salvare il documento sul telefono.", "Не удалось сохранить документ на телефоне.");
    }

    /**
     * Stores the key itself at index 0, so the default branch of get returns the Polish text
     * without a separate case. HashMap.put replaces any earlier array under the same key, so when
     * a key repeats, the row added last wins. Arguments are not checked; a null translation would
     * be returned as null by get for that language.
     */
    private static void add(String key, String uk, String en, String fr, String it, String ru) {
        TEXTS.put(key, new String[]{key, uk, en, fr, it, ru});
    }

    /**
     * Returns the text for the requested language, or the input unchanged when it is null, empty
     * or not a key. Matching is exact and case-sensitive on the whole string. For example,
     * get("it", "Anuluj") returns "Annulla", while get("it", "Anuluj ") with a trailing space
     * returns "Anuluj " unchanged.
     */
    static String get(String language, String text) {
        // This check runs before the map lookup and the switch, so null or empty text comes back
        // as is for any language code, including null: get(null, null) returns null.
        if (text == null || text.isEmpty()) return text;
        String[] values = TEXTS.get(text);
        // Unknown text also returns before the switch, so any string not listed above passes
        // through unchanged, whatever the language.
        if (values == null) return text;
        // Switching on a String throws NullPointerException when language is null, so a null code
        // fails only for text that is a key: get(null, "Anuluj") throws, while get(null, "xyz")
        // returns "xyz". Codes are compared exactly, so "EN" or "en-GB" fall to the default and
        // yield Polish.
        switch (language) {
            case "uk":
                return values[1];
            case "en":
                return values[2];
            case "fr":
                return values[3];
            case "it":
                return values[4];
            case "ru":
                return values[5];
            // Covers Polish and every code not listed above, returning the key that add stored at
            // index 0.
            default:
                return values[0];
        }
    }

    /**
     * Private, so the class cannot be instantiated; all access goes through the static get.
     */
    private Translations() {
    }
}

-- Stand-in tables for the XAM forms system (see stubs/nl/veltetra/xam/api): the questions of each
-- context address, the filled-in instances of a context and their answers.
CREATE TABLE IF NOT EXISTS xamquestion (
    id INT AUTO_INCREMENT PRIMARY KEY,
    address VARCHAR(4000) NOT NULL,
    name VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS xaminstance (
    id INT AUTO_INCREMENT PRIMARY KEY,
    address VARCHAR(4000) NOT NULL,
    fillingsubject INT
);
CREATE TABLE IF NOT EXISTS xamanswer (
    instanceid INT NOT NULL,
    questionid INT NOT NULL,
    answer VARCHAR(4000),
    PRIMARY KEY (instanceid, questionid)
);
